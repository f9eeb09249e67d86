/*
 * An AppCompatSpinner subclass. Only the one-argument constructor stores the context field, so
 * after XML inflation it stays null. onDetachedFromWindow just defers to the superclass.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class ClosableSpinner extends AppCompatSpinner {
  Context context = null;

  public ClosableSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ClosableSpinner(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ClosableSpinner(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }
}
