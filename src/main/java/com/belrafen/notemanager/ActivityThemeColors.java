/*
 * Lets the user pick a color scheme (light, dark or automatic), one of twelve color themes and an
 * optional gray background, and previews each pick by recreating the screen with it. The pending
 * choices live in static fields, which survive recreate(). attachBaseContext and onCreate fill
 * those fields from AppSettings only while they hold -1, and every rebuild applies them through
 * setTheme and a local night mode. OK writes the changed values back to AppSettings and refreshes
 * both pinboard widget kinds. Cancel or Back resets the statics to -1 and restores the saved night
 * mode. Color and gray-background picks work only when the colors pack is owned; otherwise taps
 * open a premium dialog that can lead to the premium screen.
 */
package com.belrafen.notemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.widget.WidgetPinboard;
import com.belrafen.notemanager.widget.WidgetPinboardDark;

import java.util.Locale;

public class ActivityThemeColors extends AppCompatActivity implements PremiumDialog.PremiumListener {

    /**
     * Index i here and in grayBgColorThemeStyles holds the same color, so selectedColorIndex picks
     * from either array; the grid shows one cell per entry of this array.
     */
    public static int[] colorThemeStyles = {
        R.style.color1blue,
        R.style.color5red,
        R.style.color3green,
        R.style.color4purple,
        R.style.color9turquoise,
        R.style.color11brown,
        R.style.color8mustard,
        R.style.color7pink,
        R.style.color12grayblue,
        R.style.color2crimson,
        R.style.color6lime,
        R.style.color10orange };
    public static int[] grayBgColorThemeStyles = {
        R.style.color1blueGrayBg,
        R.style.color5redGrayBg,
        R.style.color3greenGrayBg,
        R.style.color4purpleGrayBg,
        R.style.color9turquoiseGrayBg,
        R.style.color11brownGrayBg,
        R.style.color8mustardGrayBg,
        R.style.color7pinkGrayBg,
        R.style.color12grayblueGrayBg,
        R.style.color2crimsonGrayBg,
        R.style.color6limeGrayBg,
        R.style.color10orangeGrayBg };
    // Static so the pending selection survives recreate()
    private static int selectedThemeStyle = -1;
    /**
     * Pending scheme: 1 light, 2 dark, 0 automatic, -1 not yet read from AppSettings.colorScheme.
     */
    private static int schemeMode = -1;
    /**
     * Pending index into the style arrays; -1 means onCreate still has to load the saved theme.
     */
    private static int selectedColorIndex = -1;
    /**
     * -1 unset, 0 plain background, 1 gray; an int rather than a boolean so that -1 can mark the
     * unread state.
     */
    private static int grayBgState = -1;
    ActivityThemeColors activity = this;
    /**
     * Grid cell whose check mark is shown; getView records it on the first bind of the selected
     * position, and the click handler tests it against null.
     */
    private ConstraintLayout selectedItemLayout = null;
    TextView headerTitle;
    View lightButton, darkButton, autoButton;
    int itemSize;
    GridView colorGrid;
    int gridRows;
    private ImageView colorsIcon;
    CheckBox grayBgCheckBox;
    /**
     * suppressRecreate lets exactly one updateSchemeSelection call skip recreate().
     */
    boolean grayBg, themeChanged, suppressRecreate = false;


    @Override
    public void onDialogDone( DialogFragment dialog ) {
        // Only the premium dialog leads to the premium screen, which is reordered to the front
        // without animation and told it was opened from the dialog.
        if( PremiumDialog.class.equals(dialog.getClass()) ) {
            Intent shopIntent = new Intent( this, ActivityPremium.class );
            shopIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            shopIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
            shopIntent.putExtra( "FROM_DIALOG", true );
            startActivity( shopIntent );
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the pending theme, since the statics may have changed before a recreate.
        setTheme( selectedThemeStyle );
        // Child 1 of each cell is its check mark.
        if ( selectedItemLayout != null ) selectedItemLayout.getChildAt(1).setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams gridParams = colorGrid.getLayoutParams();
        // Fixes the grid height so every row fits, e.g. 3 rows of 144 px cells give 432 px.
        gridParams.height = itemSize * gridRows;
        colorGrid.setLayoutParams( gridParams );

        // systemDark holds only in automatic mode on a dark device. Dark mode and automatic-dark
        // give the OK decor the accent color; every other case tints both the button and the decor
        // with the medium accent.
        boolean systemDark = AppSettings.isDarkMode( activity ) && (schemeMode==0);
        if( schemeMode==2 || systemDark ) {
            findViewById( R.id.decor_ok ).setBackgroundColor(
                  AppSettings.resolveAttrColor( activity, R.attr.themeColorAccent ) );
        } else {
            int fg = AppSettings.resolveAttrColor( activity, R.attr.themeColorAccentMed );
            findViewById( R.id.button_ok ).setBackgroundColor( fg );
            findViewById( R.id.decor_ok ).setBackgroundColor( fg );
        }
        ImageView okIcon = findViewById(R.id.icon_ok);
        // The OK icon turns white only for a gray-background theme shown in light colors;
        // otherwise it takes the accent color.
        if( AppSettings.isGrayBackgroundTheme() && schemeMode!=2 && !systemDark )
            okIcon.setColorFilter(Color.WHITE );
        else
            okIcon.setColorFilter( AppSettings.accentColor );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super already finishes the screen, but the pending statics still have to be cleared and
        // the night mode restored.
        cancelAndFinish();
    }

    private void cancelAndFinish() {
        // Resetting to -1 makes the next opening reload from AppSettings. selectedThemeStyle needs
        // no reset, because onCreate overwrites it whenever selectedColorIndex is -1.
        selectedColorIndex = schemeMode = grayBgState = -1;
        // On Android 10 a saved automatic scheme (0) becomes MODE_NIGHT_FOLLOW_SYSTEM; otherwise
        // the saved value is used as the AppCompat mode, where 1 and 2 are MODE_NIGHT_NO and
        // MODE_NIGHT_YES.
        if( (Build.VERSION.SDK_INT==Build.VERSION_CODES.Q) && AppSettings.colorScheme==0 )
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM );
        else
            AppCompatDelegate.setDefaultNightMode( AppSettings.colorScheme );
        setTheme(AppSettings.themeId);
        finish();
    }

    /**
     * The pending scheme is this screen's own night mode until OK saves it. A default night mode
     * would make AppCompat recreate every open screen, whose onCreate sets the saved one back.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void attachBaseContext( Context base ) {
        // Only the first creation reads the saved scheme; after a recreate the pending pick stays.
        if( schemeMode==-1 ) schemeMode= AppSettings.colorScheme;
        getDelegate().setLocalNightMode( (Build.VERSION.SDK_INT==Build.VERSION_CODES.Q) && schemeMode==0
                ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : schemeMode );
        super.attachBaseContext( base );
    }

    @SuppressLint("WrongConstant")
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

        // Settings load first because every -1 fallback below reads them.
        AppSettings.loadSettings( activity );
		
		if( grayBgState==-1 ) { grayBgState = 0; if( AppSettings.useThemeGrayBg ) grayBgState++; }
		grayBg = (grayBgState==1);

        // Only an unset index is replaced by the saved theme, so a pick made before recreate()
        // stays on screen.
        if( selectedColorIndex==-1 ) { selectedColorIndex= AppSettings.themeIndex; selectedThemeStyle= AppSettings.themeId; }
        // setTheme runs before setContentView so the inflated views use the pending style.
        setTheme( selectedThemeStyle );
		
    	AppSettings.setLanguage( activity, AppSettings.langCode );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
    	    Configuration newConf;
    	    Resources res = activity.getResources();
    	    newConf = new Configuration( res.getConfiguration() );
    	    // Persian gives right-to-left and US English left-to-right, applied to the app
    	    // resources through updateConfiguration.
    	    newConf.setLayoutDirection( AppSettings.useRTL ? new Locale("fa") : Locale.US );
    	    android.util.DisplayMetrics dm = res.getDisplayMetrics();
    	    res.updateConfiguration( newConf, dm );
    	} 

		setContentView( R.layout.activity_with_footer_ok );
		
		// The shared footer layout holds a stub that is filled with the theme picker body.
		ViewStub stub = findViewById(R.id.body_stub);
		stub.setLayoutResource( R.layout.activity_body_theme_colors );
		stub.inflate();

		itemSize = AppSettings.dp12Px * 6;
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics( dm );
	    
	    // Example: with dp12Px 24 and a 900 px wide screen, itemSize is 144 and gridCols is
	    // (900-48)/144 = 5. The 12 styles then need 12/5 = 2 rows plus one more for the remainder
	    // of 2, so gridRows is 3.
	    int gridCols = (dm.widthPixels - AppSettings.dp12Px * 2)/ itemSize;
	    gridRows = colorThemeStyles.length / gridCols;
	    if( colorThemeStyles.length % gridCols > 0 ) gridRows++;
		
		bindViews();
		setupContent();
		// Without this, the first updateSchemeSelection would call recreate(), and each new
		// onCreate would do the same again.
		suppressRecreate = true;
		updateSchemeSelection();
	}

    private void setupContent() {
		if( headerTitle !=null )
		    headerTitle.setText( R.string.premium_title_themes);
		
		final OnClickListener onSchemeBtnsClick = new OnClickListener() {
			@Override
			public void onClick( View v ) {
			    // Each scheme button's tag holds its mode as text; tapping the active mode does
			    // nothing, while a new mode recreates the screen in it.
			    int checkedScheme = Integer.parseInt( String.valueOf( v.getTag() ) );
				if( checkedScheme != schemeMode ) {
					schemeMode = checkedScheme;
                    updateSchemeSelection();
				}
			}
		};

		findViewById( R.id.color_scheme_light ).setOnClickListener( onSchemeBtnsClick);
		findViewById( R.id.color_scheme_dark ).setOnClickListener( onSchemeBtnsClick);
		findViewById( R.id.color_scheme_auto ).setOnClickListener( onSchemeBtnsClick);

        // colorsIcon's tag carries the selected index, and each cell compares its own position tag
        // with it.
        colorsIcon.setTag(selectedColorIndex);
        colorGrid.setAdapter( new ThemeColorAdapter( activity ));
		grayBgCheckBox.setChecked( grayBg );

		if( AppSettings.colorsPackOwned ) {
  			findViewById( R.id.container_color_themes ).setBackgroundColor( Color.TRANSPARENT );
			colorGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, View v, int pos, long id) {
					ConstraintLayout itemLayout = (ConstraintLayout)v;
					View itemImg = itemLayout.getChildAt(0);
					// Acts only when no cell is recorded yet or the tapped cell differs from the
					// selection, so tapping the current color does nothing.
					if(selectedItemLayout == null || !itemImg.getTag().equals(colorsIcon.getTag()) ) {
						selectedColorIndex = Integer.parseInt( String.valueOf( itemImg.getTag() ));
                        // With gray background on, the gray variant of the same color index is
                        // used.
                        if (grayBg)
							   selectedThemeStyle = grayBgColorThemeStyles[selectedColorIndex];
						else
							   selectedThemeStyle = colorThemeStyles[selectedColorIndex];
						int tintClr = R.attr.themeColorAccent;
						// resolveThemeColor reads themeColorAccent from the chosen style rather
						// than the current theme, and that color tints the tapped cell's check
						// mark.
						tintClr = AppSettings.resolveThemeColor( activity, selectedThemeStyle, tintClr );
						((ImageView)itemLayout.getChildAt(1)).setColorFilter( tintClr );
						
						colorsIcon.setTag(selectedColorIndex);

                        selectedItemLayout = itemLayout;
	                    setTheme( selectedThemeStyle );
						themeChanged = true;
						// recreate() rebuilds the screen, and the static selection fields carry
						// the pick into the new instance.
						recreate();
					}
				}
			});

			findViewById( R.id.button_gray_bg ).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					if( AppSettings.colorsPackOwned ) {  
			            grayBg = !grayBg;
			            
                        grayBgCheckBox.setChecked( grayBg );

						// grayBgState follows the toggle (1 on, 0 off) so that, together with the
						// style for the same color index, it survives the recreate below.
						grayBgState = 0;
						if( grayBg ) {
							grayBgState++;
							selectedThemeStyle = grayBgColorThemeStyles[selectedColorIndex];
						} else {
							selectedThemeStyle = colorThemeStyles[selectedColorIndex];
						}
	                    setTheme( selectedThemeStyle );
			            themeChanged = true;
			            recreate();
					}
				}
			});
		} else {
    		// Without the colors pack, taps on both the container and the grid cells open the
    		// premium dialog instead of selecting.
    		findViewById( R.id.container_color_themes ).setOnClickListener( new OnClickListener() {
    			@Override
    			public void onClick( View v ) {
                    showPremiumDialog();
    	    	}
    		});
    		colorGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> parent, View v, int pos, long id) {
                    showPremiumDialog();
				}
    		});
    	}

		findViewById( R.id.button_cancel ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
                cancelAndFinish();
			}
		});
		findViewById( R.id.button_ok ).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Only changed values are written. Theme and gray background are saved only with
				// the colors pack, and both pinboard widget kinds are then refreshed.
				if( AppSettings.colorScheme != schemeMode ) {
					AppSettings.saveIntSetting( activity, 15, schemeMode );
				}
				if( AppSettings.colorsPackOwned ) {
					if( AppSettings.useThemeGrayBg != grayBg )
						AppSettings.saveBooleanSetting( activity, 79, grayBg );
					// Comparing style ids catches a gray toggle on the same color too, since the
					// gray and plain styles differ; setThemeId is given the index.
					if( AppSettings.themeId!= selectedThemeStyle )
						AppSettings.setThemeId( activity, selectedColorIndex );

                    WidgetPinboard.updateAll( activity );
                    WidgetPinboardDark.updateAll( activity );
                }
				finish();
			}
		});
    }

    private void showPremiumDialog() {
        // show() can throw IllegalStateException once the activity has saved its state; the dialog
        // is then dropped.
        try {
            // On API 21 and up the premium offer is shown; older versions get only a not-supported
            // notice.
            if( Build.VERSION.SDK_INT >= 21 ) {
                PremiumDialog premFrag = new PremiumDialog();
                premFrag.setMessage( R.string.dialog_premium_colors );
                premFrag.setCancelable( true );
                premFrag.show(getSupportFragmentManager(), "DialogConfirm");
            } else {
                ConfirmDialog infoDialog = new ConfirmDialog();
                infoDialog.setTitleAndMessage(R.string.not_supported_title, R.string.not_supported_msg_color_themes);
                infoDialog.show(getSupportFragmentManager(), "DialogInfo");
            }
        } catch( IllegalStateException ignore ) {
        }
    }

    private void updateSchemeSelection() {
        lightButton.setActivated( schemeMode==1);
        darkButton.setActivated( schemeMode==2);
        autoButton.setActivated( schemeMode==0);
        // The flag skips one recreate and then clears itself.
        if( suppressRecreate) suppressRecreate = false;
        else recreate();
    }

    private void bindViews() {
        headerTitle = findViewById( R.id.headerTitle );
        lightButton = findViewById( R.id.button_color_scheme_light );
        darkButton = findViewById( R.id.button_color_scheme_dark );
        autoButton = findViewById( R.id.button_color_scheme_auto );
        colorsIcon = findViewById( R.id.icon_colors );
        colorGrid = findViewById( R.id.dialog_theme_picker );
        grayBgCheckBox = findViewById( R.id.checkbox_gray_bg );
    }

    /**
     * Draws one circle per plain style, so the previews use the non-gray colors even when gray
     * background is on.
     */
    private class ThemeColorAdapter extends BaseAdapter {
        Context context;

        ThemeColorAdapter( Context context ) {
            this.context = context;
        }
        @Override
        public int getCount() {
            return colorThemeStyles.length;
        }

        @Override
        public Object getItem( int position ) {
            return null;
        }

        @Override
        public long getItemId( int position ) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent ) {
            ConstraintLayout itemLayout = null;
            TextView itemImg;
            if (view == null) {
                // Recycled cells come back with old state, so each property below is set again for
                // every position.
                itemLayout = (ConstraintLayout) View.inflate( context, R.layout.btn_themepicker, null );
            } else
                itemLayout = (ConstraintLayout) view;

            itemImg = (TextView)itemLayout.getChildAt(0);
            // The click handler parses this position tag as the color index.
            itemImg.setTag(position);
            GradientDrawable themeCircle = (GradientDrawable) itemImg.getBackground().getCurrent();
            // mutate() gives this cell its own drawable state, so recoloring one circle does not
            // recolor others loaded from the same resource.
            themeCircle = (GradientDrawable) themeCircle.mutate();
            int tintClr = R.attr.themeColorFooter;
            // The fill is the style's footer color; the 5 dp ring uses the style's dark accent in
            // a dark theme, otherwise its primary color.
            tintClr = AppSettings.resolveThemeColor( context, colorThemeStyles[position], tintClr );
            themeCircle.setColor(tintClr);
            int strokeClr = AppSettings.darkTheme ? R.attr.themeColorAccentDark : R.attr.themeColorPrimary;
            strokeClr = AppSettings.resolveThemeColor( context, colorThemeStyles[position], strokeClr );
            themeCircle.setStroke( AppSettings.dp5Px, strokeClr );
            itemImg.setBackground( themeCircle );

            // The first bind of the selected position records its cell and shows the accent-tinted
            // check. Other positions hide the check, while a later rebind of the selected position
            // leaves the check's visibility as it was.
            if (selectedItemLayout == null && colorsIcon.getTag().equals(position) ) {
                selectedItemLayout = itemLayout;
                int tintCircleClr = R.attr.themeColorAccent;
                tintCircleClr = AppSettings.resolveThemeColor( activity, colorThemeStyles[selectedColorIndex], tintCircleClr);
                ImageView imgCircle = (ImageView) itemLayout.getChildAt(1);
                imgCircle.setColorFilter( tintCircleClr );
                imgCircle.setVisibility( View.VISIBLE );
            } else {
                if( selectedColorIndex!= position )  
                    ((ImageView)itemLayout.getChildAt(1)).setVisibility( View.GONE );
            }

            return itemLayout;
        }
    }
}
