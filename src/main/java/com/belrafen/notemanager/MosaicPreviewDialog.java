/*
 * Shows a dialog that previews several media items laid out as a mosaic, with each cell sized from
 * stored factors. The caller passes paths, type codes, a mosaic key and a cache flag through
 * setPreviewData before the dialog is shown. onCreateDialog inflates the frame and wires the OK
 * button. onStart then sizes the content, reads the per-cell factors from NoteDatabase, inflates
 * the cell layout and starts one ThumbnailLoader per cell.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.MediaThumbnails;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.util.List;

public class MosaicPreviewDialog extends DialogFragment {
    /**
     * Set in onStart and read by the OK button's listener, so it is filled before the button can
     * be tapped.
     */
    Dialog dialog = null;
    Context context;
    private List<String> imagePaths;
    private List<Integer> imageTypes;
    private int imageCount;
    private String mosaicKey;
    private boolean useCache = true;
    /**
     * Starts as the container from the inflated layout and is replaced by the view MediaThumbnails
     * returns in onStart; a null result skips all thumbnail loading.
     */
    private FrameLayout cellContainer;

    @Override
    public void onDestroyView() {
        if (getDialog()!=null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause closes the preview, so it is not left open after the screen is left.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            final Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            DisplayMetrics metrics = new DisplayMetrics();
            Resources res =context.getResources();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            // The width is the larger of the fixed dialog width and a dialog_ptj percentage of the
            // screen width. For example, 80 percent of a 1080-pixel screen gives 864, which beats
            // any smaller fixed width.
            int dialogWidth = (int) Math.max(res.getDimension(R.dimen.dialog_width), res.getDimension(R.dimen.dialog_ptj)* screenWidth/100);
            // Removes a 12dp margin from each side so the cells fit the padded content area.
            dialogWidth = dialogWidth - AppSettings.dp12Px *2;
            List<Float> factors = NoteDatabase.getInstance(context).getMosaicFactors(imageCount, mosaicKey);
            // An empty result causes the mosaic table to be created and the query to run again.
            // The loop below reads one factor per image, so the list must hold at least imageCount
            // entries.
            if (factors.isEmpty()) {
                NoteDatabase db = NoteDatabase.getInstance(context);
                db.ensureMosaicTable(context);
                factors = db.getMosaicFactors(imageCount, mosaicKey);
            }

            cellContainer = MediaThumbnails.inflateMultiplePicsLayout(context, cellContainer, imageCount, mosaicKey);
            if (cellContainer != null) {
                BaseActivity ba = (BaseActivity) context;
                int px, type;
                ImageView iv;
                ThumbnailLoader thumbnailLoader;
                for (int i = 0; i < imageCount; i++) {
                    thumbnailLoader = new ThumbnailLoader();
                    thumbnailLoader.setCacheEnabled(useCache);
                    iv = cellContainer.findViewWithTag("img"+i);
                    iv.setTag(null);
                    // Each cell's size is the content width times its factor; for example, 840
                    // times 0.5 rounds to 420.
                    px = Math.round(dialogWidth * factors.get(i));
                    // A type list shorter than the path list is allowed, and missing entries count
                    // as type 0.
                    type = imageTypes.size()>i ? imageTypes.get(i) : 0;
                    // The type code selects which ThumbnailLoader call prepares the load. Codes
                    // other than 10, 11, 0, 1 and 3 are passed to loadImage as they are.
                    if (type == 10)
                        thumbnailLoader.loadUri(ba, imagePaths.get(i), px, true);
                    else if (type == 11)
                        thumbnailLoader.loadVideo(ba, imagePaths.get(i), px, true);
                    else if (type == 0)
                        thumbnailLoader.loadImage(ba, imagePaths.get(i), px, false, true);
                    else if (type == 1)
                        thumbnailLoader.loadVideo(ba, imagePaths.get(i), px);
                    else if (type == 3)
                        thumbnailLoader.loadImage(ba, imagePaths.get(i), px, true);
                    else
                        thumbnailLoader.loadImage(ba, imagePaths.get(i), px, type);

                    thumbnailLoader.execute(iv);
                }
            }
        }
    }

    /**
     * Must be called before the dialog starts, because onStart reads every field set here.
     * imageCount follows the path list size, so a null list throws.
     */
    void setPreviewData(List<String> imagePaths, List<Integer> imageTypes, String mosaicKey, boolean useCache) {
        this.imagePaths = imagePaths;
        this.imageTypes = imageTypes;
        this.imageCount = imagePaths.size();
        this.mosaicKey = mosaicKey;
        this.useCache = useCache;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View customView = View.inflate(context, R.layout.dialog_preview_mosaic, null);

        cellContainer = customView.findViewById(R.id.cell_img_container);

        customView.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        TextView button = (customView.findViewById(R.id.dialog_button_positive));
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        builder.setView(customView);

        return builder.create();
    }
}
