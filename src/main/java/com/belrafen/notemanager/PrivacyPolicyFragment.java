/*
 * Shows the privacy policy screen as a fragment hosted in ActivityConfigFrame, with a TextView
 * whose links can be followed.
 */
package com.belrafen.notemanager;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PrivacyPolicyFragment extends Fragment {

    /**
     * Cached the first time the view is created. The cast assumes the host activity is an
     * ActivityConfigFrame.
     */
    ActivityConfigFrame activity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = (ActivityConfigFrame) getActivity();
        }
        View rootView = inflater.inflate(R.layout.frag_config_privacy_policy, container, false);
        TextView link = rootView.findViewById(R.id.privacy_link);
        // LinkMovementMethod makes the link spans in the text respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
