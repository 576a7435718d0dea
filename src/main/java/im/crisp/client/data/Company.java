/*
 * Holds the visitor's company as public, nullable fields that Gson maps to snake_case JSON keys.
 * The constructor sets only name, url and description, so legalName and employment stay null until
 * a caller assigns them.
 */
package im.crisp.client.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The company of the visitor, as a host app sets it.
 */
public final class Company {

    @SerializedName("name")
    @Nullable
    public String name;
    @SerializedName("url")
    @Nullable
    public URL url;
    @SerializedName("description")
    @Nullable
    public String description;
    @SerializedName("legal_name")
    @Nullable
    public String legalName;
    @SerializedName("employment")
    @Nullable
    public String employment;

    public Company(@Nullable String name, @Nullable URL url, @Nullable String description) {
        this.name = name;
        this.url = url;
        this.description = description;
    }
}
