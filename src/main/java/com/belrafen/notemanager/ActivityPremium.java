/*
 * Shows the premium store screen, a list of purchasable packs where each row has a price label or
 * an owned icon, and also offers a static helper that reloads purchases with no screen at all.
 * onCreate inflates the layout and builds the billing client with this activity as its purchase
 * listener. onResume connects, and a code 0 setup either re-reads purchases through
 * refreshPurchases or goes straight to queryProductDetails, whose results fill the price labels
 * and the productDetails map that purchase() reads. Purchases are stored through AppSettings as
 * one semicolon-joined string per product id, and updateGotIcons redraws every row from
 * AppSettings after each change. Two background tasks load the typefaces and decide, once per
 * process, whether the promo message shows.
 */
package com.belrafen.notemanager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Passes itself to its own billing client builder as the h listener, so purchase results arrive in
 * a(int, List) below. Every view field is assigned in bindViews and must not be read before
 * onCreate has called it.
 */
public class ActivityPremium extends ActivityTabManager implements h {

    /**
     * Static, so it outlives this instance within the process: once a PromoCheckTask finishes on a
     * live screen, later screens skip the check and reuse showPromoMsg.
     */
    static boolean needsPromoCheck = true;
    /**
     * Written by PromoCheckTask on its background thread and read on the UI thread in onResume and
     * onPostExecute.
     */
    static boolean showPromoMsg = false;
    TextView priceSubfolders;
    /**
     * Built in onCreate and connected in onResume; refreshPurchases, queryProductDetails and
     * resetPurchases all call into it and expect startBillingConnection to have reported code 0.
     */
    b_2 billingClient;
    View premiumWarning;
    View promoMsg;
    View premiumMedia;
    View premiumSearch;
    View premiumBackup;
    View premiumPack;
    View premiumLove;
    View premiumColors;
    View premiumSections;
    View premiumShare;
    View premiumOnlinePics;
    View premiumMosaics;
    View premiumTextStyles;
    View premiumMediaFiles;
    View premiumMinipackMedia;
    View premiumMinipackNotecustom;
    View premiumCustomOrder;
    View premiumFolderStyling;
    View premiumSubfolders;
    TextView priceMedia;
    TextView priceSearch;
    TextView priceBackup;
    TextView pricePack;
    TextView priceLove;
    TextView priceColors;
    TextView priceSections;
    TextView priceShare;
    TextView priceOnlinePics;
    TextView priceMosaics;
    TextView priceTextStyles;
    TextView priceMediaFiles;
    TextView priceMinipackMedia;
    TextView priceMinipackNotecustom;
    TextView priceCustomOrder;
    TextView priceFolderStyling;
    ActivityPremium activity = this;
    /**
     * Only the setup callbacks change this. It stays false until the first code 0 and becomes
     * false again on disconnect, which makes onResume reconnect and makes purchase() ignore taps.
     */
    boolean connected = false;
    /**
     * Cleared and refilled on every queryProductDetails call with the pack keys not yet owned, so
     * owned packs are never priced.
     */
    List<String> productIds = new ArrayList<>();
    /**
     * Filled by the details callback. Its keys are the values that rows carry as tags, so
     * purchase() can only start for ids found here, and onResume queries again while it is empty.
     */
    private Map<String, i> productDetails = new HashMap<>();
    /**
     * A single builder reused for every query; its id list and type are set again before each
     * build.
     */
    j.b_2 productParams = j.c();
    /**
     * Counts code 1 results over this instance's lifetime and is never reset.
     */
    int errorCount = 0;
    /**
     * True when the starting intent carried a FROM_DIALOG extra; after recreation it is read back
     * from saved state.
     */
    boolean fromDialog = false;
    /**
     * The reset runs only if a long press comes while this is exactly 3. Nothing lowers it, so a
     * fourth tap turns the reset off for this instance.
     */
    int titleTapCount = 0;
    /**
     * Holds back repeat connection error toasts until a later code 0 sets it back to true.
     */
    boolean connectionOk = true;
    /**
     * Starts true, so setup callbacks that arrive before the first onResume show no error toast.
     */
    boolean paused = true;
    /**
     * Lets onResume run the typeface loading and the promo check once per instance.
     */
    boolean firstResume = true;

    /**
     * Reloads stored purchases through a short-lived client of its own, with no screen. Its
     * purchase listener and its disconnect callback are empty, so only the setup result has any
     * effect.
     */
    public static void syncPurchases(final Context context) {
        b_2.b_3 billingClientBuilder = b_2.a(context);
        billingClientBuilder.a(new h() {
            @Override
            public void a(int responseCode, List<g> purchases) {
            }
        });
        final b_2 billingClient = billingClientBuilder.a();
        billingClient.a(new d() {
            @Override
            public void a() {
            }

            @Override
            public void a(int billingResponseCode) {
                // 0: billing set up successfully
                if (billingResponseCode == 0) {
                    // A null result is treated as an empty list, so the loop below is skipped.
                    List<g> purchases = billingClient.a("inapp").a();
                    if (purchases == null) {
                        purchases = new ArrayList<>();
                    }
                    // Called before the loop, so each value saved below is written after it.
                    AppSettings.applyPackPurchases(context);
                    for (g purchase : purchases) {
                        String sku = purchase.f();
                        // Stored format is sku;a;c;d;e; with a trailing separator.
                        // copyOrderToClipboard later reads fields 1 and 2 of it, and
                        // resetPurchases reads field 3.
                        String purchaseValue = sku + ";" + purchase.a()
                                + ";" + purchase.c() + ";" + purchase.d()
                                + ";" + purchase.e() + ";";
                        // A purchase whose joined value contains this fixed marker string is not
                        // saved. Unlike refreshPurchases, every other purchase is saved here even
                        // if it is already owned.
                        if (!purchaseValue.contains(
                                "ilcacohgdmhfggekpjkjjpjj."
                                        + "AO-J1OwaVW83FB47hP-gRSfV06clsptE8-XHqWkH83tsaJ1AhyYpTrpLnKy_Z9Wiofio0r7jd98O_t6fabQHWgbbWu43aFx6eCavCsnu9c2RhGz93ItGmwvhfTafSU8mFADkAXvWbdLE")) {
                            AppSettings.savePackValue(context, sku, purchaseValue);
                        }
                    }
                    // Setting 38 is saved as false only after a code 0 setup; on any other code
                    // nothing in this method changes.
                    AppSettings.saveBooleanSetting(context, 38, false);
                }
            }
        });
    }

    /**
     * Long-press handler for a pack row, whose tag is its product id. Example: the stored value
     * p_nm_search;A;B;C;D; splits into five parts, and since 5 > 3 the text A;B is copied. A
     * missing, empty or shorter value copies nothing and shows no toast.
     */
    private void copyOrderToClipboard(String sku) {
        String value = AppSettings.packContents.get(sku);
        if (value != null && !value.isEmpty()) {
            String[] parts = value.split(";");
            if (parts.length > 3) {
                value = parts[1] + ";" + parts[2];
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null, in which case both the copy and the toast are
                // skipped.
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getString(R.string.app_name), value);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, getString(R.string.premium_copied_order),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Maps a product id to its price label, sets the text and makes the label visible. Price
     * labels are only shown by this method. An id not listed below leaves view null and changes
     * nothing.
     */
    private void setPriceText(String sku, String price) {
        View view = null;
        switch (sku) {
            case "p_nm_search":
                priceSearch.setText(price);
                view = priceSearch;
                break;
            case "p_nm_backup":
                priceBackup.setText(price);
                view = priceBackup;
                break;
            case "p_nm_pack5":
                pricePack.setText(price);
                view = pricePack;
                break;
            case "p_nm_mmedia":
                priceMedia.setText(price);
                view = priceMedia;
                break;
            case "d_nm_support":
                priceLove.setText(price);
                view = priceLove;
                break;
            case "p_nm_sections":
                priceSections.setText(price);
                view = priceSections;
                break;
            case "p_nm_share":
                priceShare.setText(price);
                view = priceShare;
                break;
            case "p_nm_colors":
                priceColors.setText(price);
                view = priceColors;
                break;
            case "p_nm_mosaics":
                priceMosaics.setText(price);
                view = priceMosaics;
                break;
            case "p_nm_online_pictures":
                priceOnlinePics.setText(price);
                view = priceOnlinePics;
                break;
            case "p_nm_text_styles":
                priceTextStyles.setText(price);
                view = priceTextStyles;
                break;
            case "p_nm_media_files":
                priceMediaFiles.setText(price);
                view = priceMediaFiles;
                break;
            case "p_nm_minipack_media1":
                priceMinipackMedia.setText(price);
                view = priceMinipackMedia;
                break;
            case "p_nm_minipack_notecustom1":
                priceMinipackNotecustom.setText(price);
                view = priceMinipackNotecustom;
                break;
            case "p_nm_folder_styling":
                priceFolderStyling.setText(price);
                view = priceFolderStyling;
                break;
            case "p_nm_custom_order":
                priceCustomOrder.setText(price);
                view = priceCustomOrder;
                break;
            case "p_nm_subfolders":
                priceSubfolders.setText(price);
                view = priceSubfolders;
                break;
        }
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the client's current purchases, can show a result dialog, and saves each purchase not
     * yet owned. It then redraws the icons and queries prices again for the packs still unowned.
     * It reads from billingClient directly, so the client must already be connected. Setting 21 is
     * saved as false first.
     */
    private void refreshPurchases(boolean showDialog) {
        AppSettings.saveBooleanSetting(activity, 21, false);
        List<g> purchases = billingClient.a("inapp").a();
        if (purchases == null) {
            purchases = new ArrayList<>();
        }
        // The message depends only on whether the list is empty, not on how many purchases are
        // new, so the dialog can be shown before anything is saved.
        if (showDialog) {
            ConfirmDialog infoDialog = new ConfirmDialog();
            infoDialog.setTitleAndMessage(R.string.premium_restore_purchases,
                    purchases.isEmpty() ? R.string.premium_restore_purchases_empty
                            : R.string.premium_restore_purchases_ok);
            infoDialog.show(getSupportFragmentManager(), "DialogInfo");
        }
        // Each value has the same sku;a;c;d;e; format as in syncPurchases.
        for (g purchase : purchases) {
            String value;
            String sku = purchase.f();
            // Ids that are already owned are skipped, so a repeated restore does not rewrite their
            // stored values.
            if (!AppSettings.hasOwnedPack(sku)) {
                value = sku + ";" + purchase.a()
                        + ";" + purchase.c() + ";" + purchase.d()
                        + ";" + purchase.e() + ";";
                // Uses the same marker filter as syncPurchases: a matching purchase is not saved.
                if (!(value
                        .contains("ilcacohgdmhfggekpjkjjpjj." +
                                "AO-J1OwaVW83FB47hP-gRSfV06clsptE8-XHqWkH83tsaJ1AhyYpTrpLnKy_Z9Wiofio0r7jd98O_t6fabQHWgbbWu43aFx6eCavCsnu9c2RhGz93ItGmwvhfTafSU8mFADkAXvWbdLE"))) {
                    AppSettings.savePackValue(activity, sku, value);
                }
            }
        }
        updateGotIcons();
        // Runs after saving, so newly owned packs drop out of productIds and keep their got icon
        // instead of getting a price again.
        queryProductDetails();
    }

    /**
     * Hidden reset reached through the title gestures. Field 3 of each owned pack's stored value
     * goes to the billing client with one shared listener, and every token sent is added to
     * waiting. When a code 0 result empties that set, a toast shows and purchases are re-read. If
     * no owned pack has a field 3, waiting stays empty, no callback arrives and no refresh
     * happens.
     */
    private void resetPurchases() {
        final HashSet<String> waiting = new HashSet<>();
        f listener = new f() {
            @Override
            public void a(int billingResponseCode, String purchaseToken) {
                if (billingResponseCode == 0) {
                    // Removes the token the callback reports. Non-zero codes leave their token in
                    // the set, so the refresh never runs while any token is still waiting.
                    waiting.remove(purchaseToken);
                    if (waiting.isEmpty()) {
                        Toast.makeText(activity, "RESET", Toast.LENGTH_SHORT).show();
                        refreshPurchases(false);
                    }
                }
            }
        };
        // Visits the packs AppSettings reports as owned and reads each one's stored value from
        // packContents.
        for (String sku : AppSettings.getOwnedPacks()) {
            String value = AppSettings.packContents.get(sku);
            if (value != null && !value.isEmpty()) {
                String[] parts = value.split(";");
                if (parts.length > 3) {
                    // Example: the value p_nm_pack5;A;B;C;D; gives parts[3] = C, which is the
                    // token sent below.
                    value = parts[3];
                    if (!value.isEmpty()) {
                        waiting.add(value);
                        billingClient.a(value, listener);
                    }
                }
            }
        }
        // Called as soon as the loop ends, without waiting for any of the callbacks above.
        AppSettings.resetPackFlags();
    }

    /**
     * Looks up every row and price label in the inflated body, so it must run after the stub is
     * inflated. It ends by calling updateGotIcons, which uses the price labels assigned here.
     */
    private void bindViews() {
        premiumWarning = findViewById(R.id.premium_warning);
        premiumMedia = findViewById(R.id.premium_media);
        premiumSearch = findViewById(R.id.premium_search);
        premiumBackup = findViewById(R.id.premium_backup);
        premiumPack = findViewById(R.id.premium_pack);
        premiumLove = findViewById(R.id.premium_love);
        premiumColors = findViewById(R.id.premium_colors);
        premiumSections = findViewById(R.id.premium_sections);
        premiumShare = findViewById(R.id.premium_share);
        premiumOnlinePics = findViewById(R.id.premium_online_pics);
        premiumMosaics = findViewById(R.id.premium_mosaics);
        premiumTextStyles = findViewById(R.id.premium_text_styles);
        premiumMediaFiles = findViewById(R.id.premium_media_files);
        premiumMinipackMedia = findViewById(R.id.premium_minipack_media);
        premiumMinipackNotecustom = findViewById(R.id.premium_minipack_notecustom);
        premiumCustomOrder = findViewById(R.id.premium_custom_order);
        premiumFolderStyling = findViewById(R.id.premium_folder_styling);
        premiumSubfolders = findViewById(R.id.premium_subfolders);
        priceMedia = findViewById(R.id.premium_price_media);
        priceSearch = findViewById(R.id.premium_price_search);
        priceBackup = findViewById(R.id.premium_price_backup);
        priceLove = findViewById(R.id.premium_price_love);
        pricePack = findViewById(R.id.premium_price_pack);
        priceColors = findViewById(R.id.premium_price_colors);
        priceSections = findViewById(R.id.premium_price_sections);
        priceShare = findViewById(R.id.premium_price_share);
        priceOnlinePics = findViewById(R.id.premium_price_online_pics);
        priceMosaics = findViewById(R.id.premium_price_mosaics);
        priceTextStyles = findViewById(R.id.premium_price_text_styles);
        priceMediaFiles = findViewById(R.id.premium_price_media_files);
        priceMinipackMedia = findViewById(R.id.premium_price_minipack_media);
        priceMinipackNotecustom = findViewById(R.id.premium_price_minipack_notecustom);
        priceCustomOrder = findViewById(R.id.premium_price_custom_order);
        priceFolderStyling = findViewById(R.id.premium_price_folder_styling);
        priceSubfolders = findViewById(R.id.premium_price_subfolders);
        // One listener serves every row: the row's tag gives the product id, and returning true
        // consumes the long press.
        View.OnLongClickListener orderClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyOrderToClipboard((String) v.getTag());
                return true;
            }
        };
        premiumMedia.setOnLongClickListener(orderClickListener);
        premiumSearch.setOnLongClickListener(orderClickListener);
        premiumBackup.setOnLongClickListener(orderClickListener);
        premiumPack.setOnLongClickListener(orderClickListener);
        premiumLove.setOnLongClickListener(orderClickListener);
        premiumShare.setOnLongClickListener(orderClickListener);
        premiumColors.setOnLongClickListener(orderClickListener);
        premiumSections.setOnLongClickListener(orderClickListener);
        premiumOnlinePics.setOnLongClickListener(orderClickListener);
        premiumMosaics.setOnLongClickListener(orderClickListener);
        premiumTextStyles.setOnLongClickListener(orderClickListener);
        premiumMediaFiles.setOnLongClickListener(orderClickListener);
        premiumMinipackMedia.setOnLongClickListener(orderClickListener);
        premiumMinipackNotecustom.setOnLongClickListener(orderClickListener);
        premiumCustomOrder.setOnLongClickListener(orderClickListener);
        premiumFolderStyling.setOnLongClickListener(orderClickListener);
        premiumSubfolders.setOnLongClickListener(orderClickListener);
        View premiumOldPack;
        String oldPackName;
        int oldPackDesc;
        // At most one older pack row is shown, checked in this order. For example, a user with
        // both pack4Owned and pack1Owned sees only the v3.2 row.
        if (AppSettings.pack4Owned) {
            premiumOldPack = findViewById(R.id.premium_pack_old);
            premiumOldPack.setVisibility(View.VISIBLE);
            premiumOldPack.setOnLongClickListener(orderClickListener);
            oldPackName = getString(R.string.premium_title_pack) + " (v3.2)";
            oldPackDesc = R.string.premium_description_pack3;
            ((TextView) findViewById(R.id.premium_title_pack_old)).setText(oldPackName);
            ((TextView) findViewById(R.id.premium_description_pack_old)).setText(oldPackDesc);
        } else if (AppSettings.pack3Owned) {
            premiumOldPack = findViewById(R.id.premium_pack_old);
            premiumOldPack.setVisibility(View.VISIBLE);
            premiumOldPack.setOnLongClickListener(orderClickListener);
            oldPackName = getString(R.string.premium_title_pack) + " (v2.7)";
            oldPackDesc = R.string.premium_description_pack3;
            ((TextView) findViewById(R.id.premium_title_pack_old)).setText(oldPackName);
            ((TextView) findViewById(R.id.premium_description_pack_old)).setText(oldPackDesc);
        } else if (AppSettings.missingImageFilter) {
            premiumOldPack = findViewById(R.id.premium_pack_old);
            premiumOldPack.setVisibility(View.VISIBLE);
            premiumOldPack.setOnLongClickListener(orderClickListener);
            oldPackName = getString(R.string.premium_title_pack) + " (v2.3)";
            oldPackDesc = R.string.premium_description_pack2;
            ((TextView) findViewById(R.id.premium_title_pack_old)).setText(oldPackName);
            ((TextView) findViewById(R.id.premium_description_pack_old)).setText(oldPackDesc);
        } else if (AppSettings.pack1Owned) {
            premiumOldPack = findViewById(R.id.premium_pack_old);
            premiumOldPack.setVisibility(View.VISIBLE);
            premiumOldPack.setOnLongClickListener(orderClickListener);
            oldPackName = getString(R.string.premium_title_pack) + " (v2.0)";
            oldPackDesc = R.string.premium_description_pack1;
            ((TextView) findViewById(R.id.premium_title_pack_old)).setText(oldPackName);
            ((TextView) findViewById(R.id.premium_description_pack_old)).setText(oldPackDesc);
        }
        // The current pack gets a version suffix only when an older pack is shown too
        if (AppSettings.pack4Owned || AppSettings.pack3Owned
                || AppSettings.missingImageFilter || AppSettings.pack1Owned) {
            String newPackName = getString(R.string.premium_title_pack) + " (v4.3)";
            ((TextView) findViewById(R.id.premium_title_pack)).setText(newPackName);
        }
        View premiumTitle = findViewById(R.id.premium_title);
        premiumTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTapCount++;
            }
        });
        // Returns false, so the long press is not consumed.
        premiumTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (titleTapCount == 3) {
                    resetPurchases();
                }
                return false;
            }
        });
        // Below Android M the text styles row shows a warning description in place of its normal
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView) findViewById(R.id.premium_description_text_styles))
                    .setText(R.string.premium_description_text_styles_warning);
        }
        // Icons are drawn from AppSettings right away, before any billing connection exists.
        updateGotIcons();
        promoMsg = findViewById(R.id.promo_msg);
        // show can throw IllegalStateException once the activity state is saved. The exception is
        // swallowed, so the tap simply does nothing.
        findViewById(R.id.restore_pruchases_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ConfirmDialog infoDialog = new ConfirmDialog();
                    infoDialog.setTitleAndMessage(R.string.premium_restore_purchases,
                            R.string.premium_restore_purchases_info);
                    infoDialog.setIcon(R.drawable.ic_howto);
                    infoDialog.show(getSupportFragmentManager(), "DialogInfo");
                } catch (IllegalStateException ignored) {
                }

            }
        });
    }

    /**
     * If a pack is owned, its price label is hidden and its got icon is shown. If it is not owned,
     * only the icon is hidden and the price label is left as it is, because setPriceText makes it
     * visible once details load. The two mini packs are checked by id through hasOwnedPack, and
     * all other packs by AppSettings flags.
     */
    private void updateGotIcons() {
        if (AppSettings.mediaPackOwned) {
            priceMedia.setVisibility(View.GONE);
            findViewById(R.id.icon_got_media).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_media).setVisibility(View.GONE);
        }

        if (AppSettings.searchPackOwned) {
            priceSearch.setVisibility(View.GONE);
            findViewById(R.id.icon_got_search).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_search).setVisibility(View.GONE);
        }

        if (AppSettings.backupPackOwned) {
            priceBackup.setVisibility(View.GONE);
            findViewById(R.id.icon_got_backup).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_backup).setVisibility(View.GONE);
        }

        if (AppSettings.sharePackOwned) {
            priceShare.setVisibility(View.GONE);
            findViewById(R.id.icon_got_share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_share).setVisibility(View.GONE);
        }

        if (AppSettings.colorsPackOwned) {
            priceColors.setVisibility(View.GONE);
            findViewById(R.id.icon_got_colors).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_colors).setVisibility(View.GONE);
        }

        if (AppSettings.sectionsPackOwned) {
            priceSections.setVisibility(View.GONE);
            findViewById(R.id.icon_got_sections).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_sections).setVisibility(View.GONE);
        }

        if (AppSettings.onlinePicturesOwned) {
            priceOnlinePics.setVisibility(View.GONE);
            findViewById(R.id.icon_got_online_pics).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_online_pics).setVisibility(View.GONE);
        }

        if (AppSettings.mosaicsOwned) {
            priceMosaics.setVisibility(View.GONE);
            findViewById(R.id.icon_got_mosaics).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_mosaics).setVisibility(View.GONE);
        }

        if (AppSettings.textStylesOwned) {
            priceTextStyles.setVisibility(View.GONE);
            findViewById(R.id.icon_got_text_styles).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_text_styles).setVisibility(View.GONE);
        }

        if (AppSettings.mediaFilesOwned) {
            priceMediaFiles.setVisibility(View.GONE);
            findViewById(R.id.icon_got_media_files).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_media_files).setVisibility(View.GONE);
        }

        if (AppSettings.customOrderOwned) {
            priceCustomOrder.setVisibility(View.GONE);
            findViewById(R.id.icon_got_custom_order).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_custom_order).setVisibility(View.GONE);
        }

        if (AppSettings.subfoldersOwned) {
            priceSubfolders.setVisibility(View.GONE);
            findViewById(R.id.icon_got_subfolders).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_subfolders).setVisibility(View.GONE);
        }

        if (AppSettings.folderStylingOwned) {
            priceFolderStyling.setVisibility(View.GONE);
            findViewById(R.id.icon_got_folder_styling).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_folder_styling).setVisibility(View.GONE);
        }

        if (AppSettings.hasOwnedPack("p_nm_minipack_media1")) {
            priceMinipackMedia.setVisibility(View.GONE);
            findViewById(R.id.icon_got_minipack_media).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_minipack_media).setVisibility(View.GONE);
        }

        if (AppSettings.hasOwnedPack("p_nm_minipack_notecustom1")) {
            priceMinipackNotecustom.setVisibility(View.GONE);
            findViewById(R.id.icon_got_minipack_notecustom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_minipack_notecustom).setVisibility(View.GONE);
        }

        if (AppSettings.pack5Owned) {
            pricePack.setVisibility(View.GONE);
            findViewById(R.id.icon_got_pack).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_pack).setVisibility(View.GONE);
        }

        if (AppSettings.supportOwned) {
            priceLove.setVisibility(View.GONE);
            findViewById(R.id.icon_got_love).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_love).setVisibility(View.GONE);
        }

    }

    /**
     * Purchase result callback of the client built in onCreate. Code 0 with a list saves each
     * purchase not yet owned in the sku;a;c;d;e; format, without the marker filter used elsewhere,
     * then redraws the icons and calls resetRateDate. Code 0 with a null list falls through to the
     * final error toast.
     */
    @Override
    public void a(int billingResponseCode, List<g> purchases) {
        if (billingResponseCode == 0 && purchases != null) {
            boolean supportPurchased = false;
            for (g purchase : purchases) {
                String sku = purchase.f();
                if (!AppSettings.hasOwnedPack(sku)) {
                    String value = sku + ";" + purchase.a()
                            + ";" + purchase.c() + ";" + purchase.d()
                            + ";" + purchase.e() + ";";
                    AppSettings.savePackValue(activity, sku, value);
                    supportPurchased = sku.equals("d_nm_support");
                    if (sku.equals("p_nm_custom_order")) {
                        AppSettings.dbWasEmpty = true;
                    }
                }
            }
            // The thank-you dialog is posted to run 100 ms later. It is skipped if the activity is
            // finishing by then, and an IllegalStateException thrown by show is ignored.
            if (supportPurchased) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                        if (!activity.isFinishing() && fm != null) {
                            try {
                                ConfirmDialog infoDialog = new ConfirmDialog();
                                infoDialog.setTitleAndMessage(R.string.thankyou, R.string.thankyou_message);
                                infoDialog.setIcon(R.drawable.ic_heart_red);
                                infoDialog.show(fm, "DialogComment");
                            } catch (IllegalStateException ignored) {
                            }
                        }

                    }
                }, 100);
            }
            updateGotIcons();
            AppSettings.resetRateDate(this);

        } else if (billingResponseCode == 1) {
            // 1: the user cancelled the purchase
            errorCount += 1;
            // Example: the first cancel sets errorCount to 1 with no toast, the second shows :-(,
            // the third shows :,-(, and the fourth and later show nothing.
            if (errorCount == 2) {
                Toast.makeText(activity, ":-(", Toast.LENGTH_SHORT).show();
            } else if (errorCount == 3) {
                Toast.makeText(activity, ":,-(", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.billy_purchase_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // When opened with FROM_DIALOG, back finishes this activity instead of calling the
        // superclass handler.
        if (fromDialog) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_header);
        // The premium body is inflated into the shared header layout's stub before setupTabs and
        // bindViews, which both look up views inside it.
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_premium);
        stub.inflate();
        setupTabs(R.id.tab_config);

        // On first creation the flag depends only on whether the extra key exists, whatever its
        // value; after recreation it comes from the saved bundle.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                fromDialog = intent.getExtras().containsKey("FROM_DIALOG");
            }
        } else {
            fromDialog = savedInstanceState.getBoolean("FROM_DIALOG", false);
        }
        bindViews();
        // The client is only built here. Connecting waits for onResume, because connected starts
        // false.
        b_2.b_3 billingClientBuilder = b_2.a(this);
        billingClientBuilder.a(this);
        billingClient = billingClientBuilder.a();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps fromDialog across recreation; onCreate reads it back.
        outState.putBoolean("FROM_DIALOG", fromDialog);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, failed connection attempts show no error toast.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Connects again on each resume while disconnected. When already connected but no details
        // have loaded, it only queries prices again.
        if (!connected) {
            startBillingConnection();
        } else if (productDetails.isEmpty()) {
            queryProductDetails();
        }
        if (firstResume) {
            firstResume = false;
            // After 100 ms the text styles row gets the typefaces for keys 4 and 3.
            // TypefaceLoadTask then starts and may replace them depending on the locale.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.premium_description_text_styles))
                            .setTypeface(NoteUtils.loadTypeface(activity, "4"));
                    ((TextView) findViewById(R.id.premium_title_text_styles))
                            .setTypeface(NoteUtils.loadTypeface(activity, "3"));
                    new TypefaceLoadTask(activity).execute();
                }
            }, 100);
            // Only the first instance in a process that completes the check runs it. Later
            // instances show or hide the promo from the cached result.
            if (needsPromoCheck) {
                new PromoCheckTask(activity).execute();
            } else {
                if (showPromoMsg) {
                    activity.promoMsg.setVisibility(View.VISIBLE);
                } else {
                    activity.promoMsg.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the id list from AppSettings.packKeys without the owned packs and queries details for
     * it. On code 0, each result is cached under its b() value and its a() value is written as
     * that id's price. Other codes leave the map and the labels unchanged.
     */
    public void queryProductDetails() {
        productIds.clear();
        for (String packKey : AppSettings.packKeys) {
            if (!AppSettings.hasOwnedPack(packKey)) {
                productIds.add(packKey);
            }
        }
        productParams.a(productIds);
        productParams.a("inapp");
        // Type and ids must both be set on the builder before build; the callback may run after
        // this method has returned.
        billingClient.a(productParams.a(), new k() {
            @Override
            public void a(int billingResponseCode, List<i> skuDetailsList) {
                if (billingResponseCode == 0) {
                    for (i skuDetails : skuDetailsList) {
                        productDetails.put(skuDetails.b(), skuDetails);
                        setPriceText(skuDetails.b(), skuDetails.a());
                    }
                }
            }
        });
    }

    /**
     * The tapped view's tag is the product id. A tap before connection or before that id's details
     * are cached does nothing. Otherwise a params object is built from the cached details and
     * passed to the client along with this activity.
     */
    public void purchase(View view) {
        String productId = (String) view.getTag();
        if (connected && productDetails.get(productId) != null) {
            e.b_2 ex = e.i();
            ex.a(productDetails.get(productId));
            billingClient.a(activity, ex.a());
        }
    }

    /**
     * Registers the setup callbacks. On disconnect, connected is cleared so the next onResume
     * tries again.
     */
    public void startBillingConnection() {
        billingClient.a(new d() {
            @Override
            public void a() {
                connected = false;
            }

            @Override
            public void a(int billingResponseCode) {
                // Code 0 also sets connectionOk back to true, so a later failure can show its
                // toast once more.
                if (billingResponseCode == 0) {
                    connectionOk = true;
                    connected = true;
                    premiumWarning.setVisibility(View.GONE);
                    // When revalidation is pending, AppSettings.applyPackPurchases runs and
                    // purchases are read again. refreshPurchases ends by calling
                    // queryProductDetails itself, so prices load in both branches.
                    if (AppSettings.needsValidatePurchases) {
                        AppSettings.applyPackPurchases(activity);
                        refreshPurchases(false);
                    } else {
                        queryProductDetails();
                    }
                } else if (billingResponseCode == 3) {
                    // 3: billing is unavailable on this device
                    premiumWarning.setVisibility(View.VISIBLE);
                } else {
                    // Any other code shows one toast while the screen is in the foreground.
                    // Further failures stay silent until a code 0 sets connectionOk back to true.
                    if (!paused && connectionOk) {
                        connectionOk = false;
                        Toast.makeText(activity, getString(R.string.billy_conn_error,
                                billingResponseCode), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Calls resetPackFlags, then re-reads purchases and shows the result dialog. It reads from
     * billingClient directly, so it assumes the connection is up.
     */
    public void restorePurchases(View view) {
        AppSettings.resetPackFlags();
        refreshPurchases(true);
        updateGotIcons();
    }

    /**
     * Loads locale-specific title and description typefaces off the UI thread. It holds the
     * activity only weakly and does nothing if the activity is gone or finishing.
     */
    private static class TypefaceLoadTask extends AsyncTask<Void, Void, Typeface> {
        /**
         * Written in doInBackground and read in onPostExecute. It is set only for ru and el, so
         * other locales keep the description typeface set in onResume.
         */
        Typeface descriptionTypeface = null;
        private final WeakReference<ActivityPremium> activityRef;

        TypefaceLoadTask(ActivityPremium activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Typeface doInBackground(Void... params) {
            final ActivityPremium activity = activityRef.get();
            Typeface typeface = null;
            if (activity != null && !activity.isFinishing()) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    typeface = NoteUtils.loadTypeface(activity, "lobster");
                    descriptionTypeface = NoteUtils.loadTypeface(activity, "crimson_text");
                } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("el")) {
                    typeface = NoteUtils.loadTypeface(activity, "play");
                    descriptionTypeface = NoteUtils.loadTypeface(activity, "crimson_text");
                } else {
                    typeface = NoteUtils.loadTypeface(activity, "salsa");
                }
            }
            return typeface;
        }

        @Override
        protected void onPostExecute(Typeface typeface) {
            super.onPostExecute(typeface);
            final ActivityPremium activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A null title typeface, returned when the activity was gone or finishing at the
            // start, skips both updates.
            if (typeface != null) {
                ((TextView) activity.findViewById(R.id.premium_title_text_styles))
                        .setTypeface(typeface);
                if (descriptionTypeface != null) {
                    ((TextView) activity.findViewById(R.id.premium_description_text_styles))
                            .setTypeface(descriptionTypeface);
                }
            }
        }
    }

    /**
     * Decides once whether to show the promo message, reading the note database off the UI thread.
     */
    private static class PromoCheckTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityPremium> activityRef;

        PromoCheckTask(ActivityPremium activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ActivityPremium activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Example: launchCount 3 with a latest note id of 6 gives true. A launchCount of 2
                // gives false without touching the database.
                showPromoMsg = AppSettings.launchCount > 2
                        && NoteDatabase.getInstance(activity).getLatestNoteId() > 5;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActivityPremium activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Cleared only when the result reaches a live activity, so a screen closed during the
            // check leaves the next instance to run it again. When the result is false, the promo
            // view's visibility is left unchanged.
            needsPromoCheck = false;
            if (showPromoMsg) {
                activity.promoMsg.setVisibility(View.VISIBLE);
            }
        }
    }
}
