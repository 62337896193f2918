/*
 * Reuses AboutActivity's onCreate as is; overriding the two hooks swaps in the translate title and
 * message text.
 */
package com.prirovia.forwhatsapp;

/**
 * Asks users to help translate the app, in the About screen's layout.
 */
public class TranslateThisAppActivity extends AboutActivity{

  @Override protected int getTitleRes(){
    return R.string.translate_app;
  }

  @Override protected CharSequence getBodyText(){
    return getString(R.string.translate_message);
  }
}
