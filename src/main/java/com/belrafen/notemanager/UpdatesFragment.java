/*
 * Shows an updates page whose scrolling area is sized from the screen height, with a button that
 * opens ActivityConfigFrame with the "feedback" action. onCreate records the screen height and
 * orientation, onCreateView uses them to set the NestedScrollView's height, and onResume keeps the
 * outer parent_scroll from taking the inner view's touches. Opening the page while the updates
 * warning is on saves that setting as off and hides the host ActivityTabManager's green marker.
 */
package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.belrafen.notemanager.utils.AppSettings;

public class UpdatesFragment extends Fragment {

    int screenHeight;
    boolean isPortrait;

    @Override
    public void onResume() {
        super.onResume();

        final ScrollView parentScroll = requireActivity().findViewById(R.id.parent_scroll);
        if (parentScroll != null) {
            // Stops the outer ScrollView from intercepting touches, so the inner NestedScrollView
            // receives the scroll gestures. Repeated on every touch of the inner area.
            parentScroll.requestDisallowInterceptTouchEvent(true);
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.scroll).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        parentScroll.requestDisallowInterceptTouchEvent(true);
                        // Returning false leaves the touch for the inner view to handle as usual.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_updates, container, false);

        NestedScrollView nsv = rootView.findViewById(R.id.scroll);
        // screenHeight and isPortrait are set in onCreate() and are 0 and false before that. Example with
        // dp12Px = 36: 720 px, plus 252 in portrait (972), plus 36 more below API 23.
        int paddingSizesPx = AppSettings.dp12Px * 20;
        if (isPortrait) {
            paddingSizesPx += AppSettings.dp12Px * 7;
        }
        if (Build.VERSION.SDK_INT < 23) {
            paddingSizesPx += AppSettings.dp12Px;
        }
        ViewGroup.LayoutParams params = nsv.getLayoutParams();
        // For example, a 1920 px high portrait screen at API 23 or later with dp12Px = 36 gives
        // 1920 - 972 = 948 px.
        params.height = screenHeight - paddingSizesPx;
        nsv.setLayoutParams(params);

        // Contact the developer link
        rootView.findViewById(R.id.updates_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is set to "feedback". REORDER_TO_FRONT brings an existing
                // ActivityConfigFrame in the task forward rather than starting another, and
                // NO_ANIMATION skips the transition.
                Intent intent = new Intent(getActivity(), ActivityConfigFrame.class);
                intent.setAction("feedback");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // When the warning flag is on, it is saved as false and the host's greenWarning view is
        // hidden. The host must be an ActivityTabManager for the cast to succeed.
        if (AppSettings.showUpdatesGreenWarning) {
            AppSettings.saveBooleanSetting(requireActivity(), 63, false);
            ((ActivityTabManager) requireActivity()).greenWarning.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Orientation is inferred from the metrics: taller than wide counts as portrait, so a
        // square screen counts as landscape.
        isPortrait = screenHeight > screenWidth;
    }
}
