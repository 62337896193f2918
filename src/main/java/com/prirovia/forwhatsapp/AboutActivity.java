/*
 * Sets up a text screen in a fixed order: content view, toolbar titled from getTitleRes, body text
 * from getBodyText, then initBaseViews once the views exist. Subclasses change only the two hooks
 * to reuse this screen.
 */
package com.prirovia.forwhatsapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Shows the app title under a toolbar.
 */
public class AboutActivity extends CleanerBaseActivity{

  protected int getTitleRes(){
    return R.string.about;
  }

  protected CharSequence getBodyText(){
    return getAppTitle();
  }

  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_text);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(getTitleRes());
    setSupportActionBar(toolbar);
    ((TextView) findViewById(R.id.text)).setText(getBodyText());
    initBaseViews();
  }
}
