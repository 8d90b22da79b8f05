/*
 * Builds the menu tab screen. The body layout is inflated into a stub of the shared header layout,
 * the tab bar is set up with the config tab active, and each menu row starts another activity.
 * Five rows open ActivityConfigFrame with different action strings (howto, privPol, feedback,
 * updates, lang), and the others open ActivityConfig, ActivityPremium or ActivityDamapio. Every
 * launch adds REORDER_TO_FRONT, so a running instance is brought forward rather than stacked
 * again, together with NO_ANIMATION. onResume rereads AppSettings flags to show or hide two
 * warning badges.
 */
package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrafen.notemanager.utils.AppSettings;

import java.util.Locale;

public class ActivityMenu extends ActivityTabManager {

    /**
     * Badge on the updates row, visible while AppSettings.showUpdatesGreenWarning is set.
     */
    View updatesWarning;
    /**
     * Bound to the damapio_warning view and visible while AppSettings.showDamapioWarning is set.
     */
    View configWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_header);
        // The stub is replaced by activity_menu_body here, before the row lookups below run.
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_menu_body);
        stub.inflate();

        // Records tab_config as current without broadcasting, and enables the config icon to mark
        // this tab as the active one.
        setupTabs(R.id.tab_config);

        findViewById(R.id.config_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityConfig.class);
                // REORDER_TO_FRONT brings back a running ActivityConfig instead of creating
                // another one, and NO_ANIMATION makes the switch instant.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});

        findViewById(R.id.config_howto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                // The howto, legal, feedback and updates rows build the same intent, which differs
                // only in its action string.
                intent.setAction("howto");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});

        findViewById(R.id.config_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                intent.setAction("privPol");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});

        findViewById(R.id.config_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                intent.setAction("feedback");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});

        findViewById(R.id.config_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});

        findViewById(R.id.menu_damapio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityDamapio.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});
        // Kept for onResume, which sets its visibility on every refresh.
        configWarning = findViewById(R.id.damapio_warning);

        findViewById(R.id.menu_updates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                intent.setAction("updates");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }});

        // search / select language button
        Locale currentLocale = Locale.getDefault();
        // English-group locales hide the language row and its separator, and no click listener is
        // attached to it.
        if( AppSettings.isEnglishGroup(currentLocale)){
            findViewById(R.id.menu_lang).setVisibility(View.GONE);
            findViewById(R.id.separator_lang).setVisibility(View.GONE);
        }else{
            TextView langTitle = findViewById(R.id.title_lang);
            // Extended locales get the generic lang_title; other locales fill title_lang with the
            // default locale's language name as shown in that same locale.
            if( AppSettings.isExtendedLocale(currentLocale)) {
                langTitle.setText(R.string.lang_title);
            }else {
                langTitle.setText(getString(R.string.title_lang, currentLocale.getDisplayLanguage()));
            }
            // The title is read back once and captured as a final string, which every click passes
            // on as the langTitle extra.
            final String langTitleValue = langTitle.getText().toString();
            findViewById(R.id.menu_lang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                    intent.setAction("lang");
                    intent.putExtra("langTitle", langTitleValue);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });
        }

        // Kept for onResume, which shows it while AppSettings.showUpdatesGreenWarning is set.
        updatesWarning = findViewById(R.id.updates_warning);
    }

    @Override
    protected void onResume() {
        // Called before super.onResume so that no transition animation plays when this activity
        // comes back to the front.
        overridePendingTransition(0, 0);
        super.onResume();
        // canRefresh is inherited; while it is false the colors, current tab and badges stay as
        // they were.
        if(canRefresh){
            AppSettings.refreshColors(this);
            // Passing this as the context also sends the finish_activity broadcast, since
            // tab_config is not tab_show_note.
            setCurrentTab(R.id.tab_config, this);
            if (AppSettings.showDamapioWarning) {
                configWarning.setVisibility(View.VISIBLE);
            }else{
                configWarning.setVisibility(View.GONE);
            }
            if (AppSettings.showUpdatesGreenWarning){
                updatesWarning.setVisibility(View.VISIBLE);
            }else{
                updatesWarning.setVisibility(View.GONE);
            }
        }
    }}
