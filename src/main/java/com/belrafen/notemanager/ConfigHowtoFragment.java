/*
 * Displays the frag_config_howto layout as a fragment; the only setup done at runtime is making
 * the links in its disclaimer text respond to taps.
 */
package com.belrafen.notemanager;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ConfigHowtoFragment extends Fragment {

    public ConfigHowtoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_config_howto, container, false);
        
        TextView disclaimerText = rootView.findViewById(R.id.disclaimer);
        // Without LinkMovementMethod, link spans in the disclaimer would be drawn, but tapping
        // them would do nothing.
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
        
        return rootView;
    }

}
