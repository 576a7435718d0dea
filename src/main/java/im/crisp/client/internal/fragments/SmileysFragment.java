/*
 * Shows the smiley list as a centered flexbox grid inside a RecyclerView. The adapter is built
 * from Smileys.getList() on each attach and bound to the list whenever the view is created.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import im.crisp.client.R;
import im.crisp.client.internal.emoji.Smileys;
import im.crisp.client.internal.media.SmileysAdapter;

public final class SmileysFragment extends Fragment {

    private SmileysAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        adapter = new SmileysAdapter(Smileys.getList());
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.crisp_fragment_smileys, container, false);
        RecyclerView list = view.findViewById(R.id.crisp_smileys_recycler);
        // The cast requires the layout to set a FlexboxLayoutManager on the list. CENTER
        // justification centers each wrapped row of smileys.
        FlexboxLayoutManager layoutManager = ((FlexboxLayoutManager) list.getLayoutManager());
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        list.setAdapter(adapter);
        return view;
    }
}
