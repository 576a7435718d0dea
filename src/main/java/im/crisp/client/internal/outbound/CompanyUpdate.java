/*
 * Builds the "session:set_company" event, whose only payload field is the given company, sent
 * under the key "company".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;

/**
 * Sends the visitor's company.
 */
public final class CompanyUpdate extends OutboundEvent {
    @SerializedName("company")
    private final Company company;

    public CompanyUpdate(@NonNull Company company) {
        super("session:set_company");
        this.company = company;
    }
}
