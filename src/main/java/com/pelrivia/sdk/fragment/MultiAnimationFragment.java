package com.pelrivia.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.R;
import com.pelrivia.sdk.adapter.AnimationAdapter;
import com.pelrivia.sdk.bridge.OnAnimationListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The list of campaigns of PelriviaAnimationActivity. The host posts the list sticky on the
 * EventBus before adding this fragment; it arrives in onCampaigns each time the fragment starts,
 * so a campaign the host removed meanwhile is gone when the list shows again. A row click goes to
 * the host's OnAnimationListener.
 */
public class MultiAnimationFragment extends Fragment {

    private OnAnimationListener listener;
    private ListView listView;
    private AnimationAdapter adapter;

    public static MultiAnimationFragment newInstance() {
        return new MultiAnimationFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnAnimationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prxsc_fragment_multi_animation, container, false);
        listView = (ListView) rootView.findViewById(R.id.prxsc_animation_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClickAnimation(adapter.getItem(position));
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers the sticky list at once when it is posted from the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The event type is List, so any list class the host posts matches.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCampaigns(List<Campaign> campaigns) {
        adapter = new AnimationAdapter(getActivity(), campaigns);
        listView.setAdapter(adapter);
    }
}
