/*
 * Wraps an Android PopupMenu anchored to a view so that its items show icons, and tracks whether
 * the menu is open. create builds the menu and forces icon display, directly on Android 10 and
 * later and through reflection on the popup helper on older versions. addItem then appends items
 * in a chain. showAt moves the anchor to the given coordinates, announces the menu for
 * accessibility and shows it, and the dismiss callback clears the visible flag before notifying
 * the caller's listener.
 */
package com.velvara.evoicereader.ui;

import logging.Log;

import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.velvara.evoicereader.App;

import app.res.StringIds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A helper class to display a popup menu with icons.
 */
public class IconPopupMenu
{
  private final PopupMenu.OnDismissListener dismissListener;
  private final View anchor;
  private boolean visible;
  private PopupMenu menu;


  /**
   * Build errors are logged and the object is still returned, possibly with no menu, so later
   * calls depend on their own catch blocks.
   */
  public static IconPopupMenu create(View anchor, PopupMenu.OnMenuItemClickListener listener, PopupMenu.OnDismissListener dismissListener)
  {
    IconPopupMenu iconMenu = new IconPopupMenu(anchor, dismissListener);

    try
    {
      iconMenu.menu = new PopupMenu(anchor.getContext(), anchor);
      iconMenu.menu.setOnMenuItemClickListener(listener);

      //noinspection ConstantConditions
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        iconMenu.menu.setForceShowIcon(true);
      else
      {
        // Before Android 10, setForceShowIcon is not part of PopupMenu, so the mPopup field is
        // read reflectively and the method is called on the helper object by name.
        Field[] fields = iconMenu.menu.getClass().getDeclaredFields();

        for (Field field : fields)
        {
          if ("mPopup".equals(field.getName()))
          {
            field.setAccessible(true);
            Object menuPopupHelper = field.get(iconMenu.menu);

            if (menuPopupHelper != null)
            {
              // Resolves the helper's runtime class; getMethod finds setForceShowIcon only if it
              // is public there.
              Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
              Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
              setForceIcons.invoke(menuPopupHelper, true);
            }
            // Stops at the first field named mPopup, whether or not it held a helper.
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      if (Log.isLoggable("ICON_MENU", android.util.Log.ERROR))
        Log.error("ICON_MENU", "Failed to build the popup menu with icons.", e);
    }

    return iconMenu;
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  public IconPopupMenu addItem(int id, int textId, int iconId)
  {
    try
    {
      // Items use group and order NONE, so they appear in insertion order; a failure skips only
      // this item and the chain continues.
      menu.getMenu().add(Menu.NONE, id, Menu.NONE, textId).setIcon(iconId);
    }
    catch (Exception e)
    {
      if (Log.isLoggable("ICON_MENU", android.util.Log.ERROR))
        Log.error("ICON_MENU", "Failed to add items to the popup menu with icons.", e);
    }

    return this;
  }

  public IconPopupMenu(View anchor, PopupMenu.OnDismissListener dismissListener)
  {
    this.anchor = anchor;
    this.dismissListener = dismissListener;
  }

  void dismiss()
  {
    try
    {
      // Any exception, including one from a missing menu, is swallowed; the visible flag is
      // cleared through the dismiss listener, not here.
      menu.dismiss();
    }
    catch (Exception ignored)
    {
    }
  }

  void showAt(float x, float y)
  {
    // Prevents a second show while the menu is open; the flag clears only in handleDismiss.
    if (visible)
    {
      if (Log.isLoggable("ICON_MENU", android.util.Log.DEBUG))
        Log.debug("ICON_MENU", "Popup menu already visible.");
      return;
    }

    try
    {
      // The anchor view is moved to the given point so the popup opens there.
      anchor.setX(x);
      anchor.setY(y);

      anchor.announceForAccessibility(App.context.getString(StringIds.MENU_OPENED));

      // The listener is installed on each show so the visible flag is cleared on every dismissal.
      menu.setOnDismissListener(this::handleDismiss);
      menu.show();

      // Set only after show succeeds, so a failed show leaves the menu able to be shown again.
      visible = true;
    }
    catch (Exception e)
    {
      if (Log.isLoggable("ICON_MENU", android.util.Log.ERROR))
        Log.error("ICON_MENU", "Failed to show the popup menu with icons.", e);
    }
  }

  private void handleDismiss(PopupMenu menu)
  {
    visible = false;

    if (dismissListener != null)
      dismissListener.onDismiss(menu);
  }
}
