/*
 * Shows the settings screen for one publication and handles its clear-cache and delete actions.
 * onCreate looks up the publication by the id in the launching intent, then fills the header and
 * hands the same object to the nested preference fragment. That fragment rebuilds its preferences
 * from the publication's projects in updatePreferences, which runs once when its view is made and
 * again after the cache has been cleaned. Deletion removes the publication on a background thread,
 * then posts a PublicationsRedirectTask to pick the next screen.
 */
package com.dratazo.viewer.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import com.beingenious.pandaviewer.R;
import com.google.android.material.button.MaterialButton;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import app.dialog.DeleteConfirmRunnable;
import fullscreen.loading.BaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class PublicationSettingsActivity extends BaseActivity {

    /**
     * Looked up by id in onCreate; it is null if the viewer has no publication for that id, and
     * every later use checks for that.
     */
    public PSCPublication publication;

    public MaterialButton clearButton;
    public MaterialButton deleteButton;
    public PublicationSettingsFragment settingsFragment;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings_activity);

        final Toolbar actionBar = findViewById(R.id.publication_settings_toolbar);

        Intent intent = getIntent();
        // The extra's key is itself a string resource, so the launching code must put the id under
        // that same resource string.
        String publicationId = intent.getStringExtra(PSCHelper.RESOURCE().getString(R.string.ext_publication_id));
        this.publication = PSCViewer.getInstance().getPublication(publicationId);
        this.clearButton = findViewById(R.id.publication_settings_button_clear_data);
        this.deleteButton = findViewById(R.id.publication_settings_button_delete_button);

        // The fragment holds the same publication object, so its later refreshes read whatever the
        // activity's actions change.
        PublicationSettingsFragment fragment = new PublicationSettingsFragment(this.publication);
        settingsFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.publication_settings, fragment).commit();

        if (actionBar != null) {
            setSupportActionBar(actionBar);

            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // With no publication, the header image and name are not filled and the delete button is
        // not made visible here.
        if (this.publication != null) {
            final ImageView imageView = findViewById(R.id.publication_settings_image_view);
            final AppCompatTextView textView = findViewById(R.id.publication_settings_text);

            Picasso.get().load(this.publication.getIconUri()).placeholder(this.publication.getPlaceHolder()).into(imageView);

            textView.setText(this.publication.getName());

            // The delete button is made visible only for a publication that is neither the user's
            // own nor a debug one.
            if (!this.publication.isMy() && !this.publication.isDebug()) {
                this.deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * The button is disabled and relabelled while the cache is cleaned, so it cannot start a
     * second clean before the first one completes.
     */
    public void onClearButtonClick(View view) {
        if (this.publication != null) {
            if (this.clearButton != null) {
                this.clearButton.setText(R.string.publication_settings_storage_clean_button_loading);
                this.clearButton.setEnabled(false);
            }

            publication.cleanCache(
                new PSCPublication.PSCPublicationCacheCallback() {
                    @Override
                    public void onComplete(PSCPublication pscPublication) {
                        // The callback's thread is not set here, so the preference and button
                        // updates are posted through runOnUiThread, where Android requires view
                        // changes to run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (PublicationSettingsActivity.this.settingsFragment != null) {
                                    // Refreshing after the clean lets the listed project sizes
                                    // show their new values.
                                    PublicationSettingsActivity.this.settingsFragment.updatePreferences();
                                }

                                if (PublicationSettingsActivity.this.clearButton != null) {
                                    PublicationSettingsActivity.this.clearButton.setText(R.string.publication_settings_storage_clean_button);
                                    PublicationSettingsActivity.this.clearButton.setEnabled(true);
                                }
                            }
                        });
                    }
                }
            );
        }
    }

    /**
     * The deletion is wrapped as a runnable and handed to DeleteConfirmRunnable with this
     * activity; nothing is removed until that runnable is run.
     */
    public void onDeleteButtonClick(View view) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (PublicationSettingsActivity.this.publication != null) {
                    Runnable runnableRedirection = new Runnable() {
                        @Override
                        public void run() {
                            // Removal and reading the user's remaining publications happen on a
                            // background thread, and only the redirect goes back to the UI thread.
                            PSCUser user = PSCViewer.getInstance().getCurrentUser();
                            PublicationSettingsActivity.this.publication.remove();
                            ArrayList publications = user.getPublications();
                            Runnable runnable = new PublicationsRedirectTask(user, publications);
                            // The redirect is posted with a delay of 1000 handed to the helper,
                            // and the publications list read just before is what decides where it
                            // goes.
                            PSCHelper.THREAD().runOnUiThread(runnable, 1000);
                        }
                    };
                    PSCHelper.THREAD().runOnBackgroundThread(runnableRedirection);

                }
            }
        };

        final Runnable deleteRunnable = new DeleteConfirmRunnable(this, runnable);
        PSCHelper.THREAD().runOnUiThread(deleteRunnable);

    }

    /**
     * Lists the publication's details, the storage each project uses, and a chooser for the
     * current support type.
     */
    public static final class PublicationSettingsFragment extends PreferenceFragmentCompat {

        public PSCPublication publication;

        /**
         * The no-argument constructor is what Android uses when it recreates a fragment; the
         * publication is then null, and updatePreferences falls back to its defaults.
         */
        public PublicationSettingsFragment() {
            super();
        }

        public PublicationSettingsFragment(PSCPublication p) {
            super();
            this.publication = p;
        }

        // Inflates the root preferences and installs them as this fragment's preference screen.
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String s) {
            setPreferencesFromResource(R.xml.root_preferences, s);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The screen was already inflated in onCreatePreferences, so the support list can be
            // found here.
            final ListPreference typePreference = findPreference("key_support");

            if (typePreference != null) {
                Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference p, Object o) {
                        // Only the three known types are accepted; returning false for any other
                        // value makes the preference framework reject the change.
                        if (p == typePreference) {
                            String type = (String) o;
                            // An accepted support becomes the publication's current project.
                            if (publication != null && (type.equals("mobile") || type.equals("desktop") || type.equals("tablet"))) {
                                // The new type is stored on the publication first, then the list's
                                // title and value are set to match.
                                publication.setCurrentProjectKey(type);
                            }
                            if (type.equals("mobile")) {
                                typePreference.setTitle(R.string.publication_settings_support_mobile);
                                typePreference.setValue("mobile");
                                return true;
                            }

                            if (type.equals("desktop")) {
                                typePreference.setTitle(R.string.publication_settings_support_desktop);
                                typePreference.setValue("desktop");
                                return true;
                            }

                            if (type.equals("tablet")) {
                                typePreference.setTitle(R.string.publication_settings_support_tablet);
                                typePreference.setValue("tablet");
                                return true;
                            }
                        }

                        return false;
                    }
                };
                typePreference.setOnPreferenceChangeListener(listener);
            }

            // Filling the preferences here makes the first view show the publication's data rather
            // than the bare XML defaults.
            updatePreferences();
            return view;
        }

        /**
         * Maps a type to its display label: "mobile" and "desktop" get their own labels, while
         * null or any other value, for example "watch", gets the tablet label.
         */
        public final String getSupportTypeLabel(String type) {
            if (type != null) {
                if (type.equals("mobile")) {
                    return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_mobile);
                }

                if (type.equals("desktop")) {
                    return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_desktop);
                }
            }

            return PSCHelper.RESOURCE().getString(R.string.publication_settings_support_tablet);
        }

        /**
         * Rebuilds three things from the publication: the used-storage category, the support
         * list's entries, and the update-time and type summaries. A null publication resets them
         * to fixed defaults.
         */
        public final void updatePreferences() {
            PreferenceCategory category = findPreference("key_used_category");

            Preference preferenceUpdateAt = findPreference("key_updated_at");
            Preference preferenceType = findPreference("key_type");
            ListPreference preferenceSupport = findPreference("key_support");

            // The long date and the time are formatted apart, then joined with a space in the
            // update-time summary.
            String updatedDate = this.publication != null
                    ? android.text.format.DateFormat.getLongDateFormat(this.getContext()).format(this.publication.getUpdatedDate())
                    : "";
            String updatedDateTime = this.publication != null
                    ? DateFormat.getTimeFormat(this.getContext()).format(this.publication.getUpdatedDate())
                    : "";

            if (this.publication != null) {
                Map currentProject = this.publication.getCurrentProject();
                if (currentProject != null) {

                    // The current project's type, width and height set the support list's title
                    // and selected value.
                    String currentProjectSupport = (String) currentProject.get("type");
                    Number currentProjectWidth = (Number) currentProject.get("width");
                    Number currentProjectHeight = (Number) currentProject.get("height");

                    String currentProjectSupportName = getSupportTypeLabel(currentProjectSupport);

                    Map projects = this.publication.getProjects();
                    if (projects != null) {
                        Collection values = projects.values();
                        // The arrays are sized to all values, but only Map entries fill them.
                        // The arrays are trimmed to the filled count before use.
                        int valuesCount = values.size();
                        CharSequence[] names = new CharSequence[valuesCount];
                        String[] entryValues = new String[valuesCount];

                        if (category != null) {
                            // The category is cleared before it is refilled, so calling this again
                            // does not duplicate the project rows.
                            category.removeAll();
                        }

                        int index = 0;
                        for (Object projectEntry : projects.values()) {
                            // Values that are not Maps are skipped and leave no row, entry or
                            // index step.
                            if (projectEntry instanceof Map) {
                                Map project = (Map) projectEntry;
                                String projectSupport = (String) project.get("type");
                                Number projectDSize = (Number) project.get("d_size");
                                Number projectWidth = (Number) project.get("width");
                                Number projectHeight = (Number) project.get("height");

                                String projectSupportName = getSupportTypeLabel(projectSupport);
                                if (category != null && this.getContext() != null) {
                                    Preference x = new Preference(this.getContext(), null);
                                    x.setTitle(projectSupportName);

                                    // A missing d_size is shown as a size of 0.
                                    String sizeFormatted = Formatter.formatFileSize(this.getContext(), projectDSize != null ? projectDSize.longValue() : 0L);
                                    x.setSummary(sizeFormatted);

                                    category.addPreference(x);
                                }

                                // entryValues and names share one index, so the i-th label
                                // describes the i-th type. A null type is stored as an empty
                                // value here while its label falls back to tablet.
                                entryValues[index] = projectSupport != null ? projectSupport : "";
                                String name;
                                if (projectWidth != null && projectHeight != null) {
                                    // With both dimensions present the label gets a size suffix;
                                    // for example a mobile project of width 375 and height 812 is
                                    // shown as the mobile label followed by " (375x812)".
                                    name = String.format(Locale.getDefault(), "%s (%dx%d)", projectSupportName, projectWidth.intValue(), projectHeight.intValue());
                                } else {
                                    name = projectSupportName;
                                }

                                names[index] = name;
                                index++;
                            }
                        }

                        if (preferenceSupport != null) {
                            // Entry values and labels are cut to the same filled length, so the
                            // list gets matching arrays.
                            preferenceSupport.setEntryValues(Arrays.copyOf(entryValues, index));
                            preferenceSupport.setEntries(Arrays.copyOf(names, index));
                        }
                    }

                    if (preferenceSupport != null) {
                        if (currentProjectSupport != null) {
                            if (currentProjectWidth != null && currentProjectHeight != null) {
                                preferenceSupport.setTitle(String.format(Locale.getDefault(), "%s (%dx%d)", currentProjectSupportName, currentProjectWidth.intValue(), currentProjectHeight.intValue()));
                            } else {
                                preferenceSupport.setTitle(currentProjectSupportName);
                            }
                            preferenceSupport.setValue(currentProjectSupport);
                        } else {
                            // With no current type, "tablet" is selected, and the title is the
                            // tablet label from getSupportTypeLabel.
                            preferenceSupport.setValue("tablet");
                            preferenceSupport.setTitle(currentProjectSupportName);
                        }
                    }
                } else if (preferenceSupport != null) {

                    preferenceSupport.setValue("tablet");
                    preferenceSupport.setTitle(R.string.publication_settings_support_tablet);
                }

                if (preferenceUpdateAt != null) {
                    preferenceUpdateAt.setSummary(String.format("%s %s", updatedDate, updatedDateTime));
                }

                if (preferenceType != null) {
                    // The type summary reads shared for a publication that is not the user's own,
                    // and own otherwise.
                    if (!this.publication.isMy()) {
                        preferenceType.setSummary(R.string.publication_settings_details_type_shared);
                    } else {
                        preferenceType.setSummary(R.string.publication_settings_details_type_own);
                    }
                }
            } else {
                if (preferenceType != null) {
                    preferenceType.setSummary(R.string.publication_settings_details_type_own);
                }

                if (preferenceUpdateAt != null) {
                    preferenceUpdateAt.setSummary("");
                }

                if (preferenceSupport != null) {
                    preferenceSupport.setValue("tablet");
                    preferenceSupport.setTitle(R.string.publication_settings_support_tablet);
                }
            }
        }

    }

}
