package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LanguageFragment extends Fragment {

    public LanguageFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
    
    @Override
    public void S() {
        super.S();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_lang, container, false);
        View contactRequestButton = rootView.findViewById(R.id.lang_contact_button);
        // Opens ActivityConfigFrame with the action "feedback" and no extras. The two flags are
        // the same pair the other activity launches here use.
        contactRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                Intent i = new Intent(f0(), ActivityConfigFrame.class);
                i.setAction("feedback");
                i.addFlags(131072);
                i.addFlags(65536);
                f0().startActivity(i);
            }
        });
        return rootView;
    }
    
}
