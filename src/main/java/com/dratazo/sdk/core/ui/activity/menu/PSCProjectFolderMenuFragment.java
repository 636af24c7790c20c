/*
 * Shows the project-folder menu: a toolbar with a black-tinted back icon and title, plus a
 * ProjectFolderSummaryFragment in a child container below it. Taps on the toolbar go to the
 * BackListener, which is the host context when it implements that interface and is cleared on
 * detach. onCreateView decides whether the toolbar is visible, and onViewCreated reads that
 * visibility back to decide whether to attach the click handler, so the two steps depend on that
 * order.
 */
package com.dratazo.sdk.core.ui.activity.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

import app.projectfolder.ProjectFolderSummaryFragment;

public class PSCProjectFolderMenuFragment extends Fragment {

  public interface BackListener {
    void onBackClicked();
  }

  public BackListener listener;

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement BackListener leaves listener null, so toolbar taps do
    // nothing.
    if (context instanceof BackListener) {
      listener = (BackListener) context;
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {
    View root = inflater.inflate(
        R.layout.psc_project_folder_menu_fragment, container, false);

    Drawable icon = app.config.AppResources.getDrawable(
        R.drawable.psc_icon_back24dp, false);

    RelativeLayout toolbar =
        root.findViewById(R.id.psc_project_folder_menu_toolbar);
    AppCompatTextView backTitle =
        root.findViewById(R.id.psc_project_folder_menu_back_title);

    int iconColor =
        ContextCompat.getColor(requireContext(),
            R.color.black);

    PSCViewer viewer = PSCViewer.getInstance();
    PSCChannel channel = viewer.getCurrentChannel();

    // The same color tints the icon and the title text.
    DrawableCompat.setTint(icon, iconColor);

    // The toolbar shows when app.config.AppGlobals.isUserMode() is true or the current channel is Multiple. A
    // null channel counts as not Multiple.
    boolean showMenu = app.config.AppGlobals.isUserMode() ||
        (channel != null &&
            channel.getType() == PSCChannel.PSCChannelType.Multiple);

    if (!showMenu) {
      toolbar.setVisibility(View.GONE);
    }

    backTitle.setTextColor(iconColor);

    backTitle.setCompoundDrawablesWithIntrinsicBounds(
        icon, null, null, null);

    return root;
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    RelativeLayout toolbar =
        view.findViewById(R.id.psc_project_folder_menu_toolbar);
    PSCViewer.getInstance();
    // A hidden toolbar gets no click handler.
    if (toolbar.getVisibility() !=
            View.GONE) {
      toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // listener may be null after onDetach or for a host without the interface.
              if (listener != null) {
                listener.onBackClicked();
              }
            }
          }
      );
    }

    ProjectFolderSummaryFragment summary = new ProjectFolderSummaryFragment();

    FragmentManager fm = this.getChildFragmentManager();

    // The summary fragment replaces the menu container's content under the tag "psc_m_f_tag". A
    // new summary instance is created each time this runs.
    fm.beginTransaction()
        .replace(R.id.psc_project_folder_menu_fragment_container, summary, "psc_m_f_tag")
        .commit();
  }
}
