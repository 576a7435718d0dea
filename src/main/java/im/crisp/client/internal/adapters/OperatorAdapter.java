/*
 * Binds a list of operators to circular avatar images in a RecyclerView, one item per operator in
 * list order. Each bind builds an avatar address through AvatarUtils, then loads it with Glide
 * into the holder's AvatarTarget. A website operator is keyed by the website id given to the
 * adapter, and any other operator by its user id. The list is held by reference, so its size and
 * order at bind time decide what shows.
 */
package im.crisp.client.internal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.AvatarTarget;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.utils.AvatarUtils;
import im.crisp.client.internal.utils.DimenUtils;

import java.net.URL;
import java.util.List;

/**
 * The avatars of the website's operators, in a row of the opened header.
 */
public final class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.ViewHolder> {

    @NonNull
    private final List<Operator> operators;
    @NonNull
    private final String websiteId;

    /**
     * @param operators The operators to show, in order.
     * @param websiteId Identifier of the website, whose avatar website operators show.
     */
    public OperatorAdapter(@NonNull List<Operator> operators, @NonNull String websiteId) {
        // The list is kept as given, not copied, so later changes to it show only once the adapter
        // is told to rebind.
        this.operators = operators;
        this.websiteId = websiteId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_item_operator, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Operator operator = operators.get(position);
        final Context context = holder.itemView.getContext();
        final boolean isWebsite = operator.isWebsiteOperator();
        final URL avatar = operator.getAvatar();
        // A null avatar address is passed on as null, and the avatar is requested for a 30 dp
        // size.
        final String avatarUrl = AvatarUtils.getAvatarUrl(
                isWebsite ? AvatarUtils.Type.WEBSITE : AvatarUtils.Type.OPERATOR,
                isWebsite ? websiteId : operator.getUserId(),
                avatar != null ? avatar.toExternalForm() : null,
                DimenUtils.dpToPx(context, 30)
        );

        // A recycled holder may still load the avatar of its previous operator
        final RequestManager requestManager = Glide.with(holder.itemView);
        // Clearing the target cancels any load still running for this holder and resets the view
        // through onResourceCleared, before prepare shows the placeholder.
        requestManager.clear(holder.target);
        holder.target.prepare();
        requestManager.load(avatarUrl).circleCrop().into(holder.target);
        // Tooltip numbering is one-based: the item at position 0 gets 1, the next 2.
        TooltipCompat.setTooltipText(holder.itemView, Strings.Labels.getAvatarWebsiteTooltip(context, position + 1));
    }

    @Override
    public int getItemCount() {
        return operators.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * One target per holder, made once, so each rebind clears and reuses the same target
         * instead of starting loads on several.
         */
        final AvatarTarget target;

        ViewHolder(@NonNull ImageView imageView) {
            super(imageView);
            target = new AvatarTarget(imageView);
        }
    }
}
