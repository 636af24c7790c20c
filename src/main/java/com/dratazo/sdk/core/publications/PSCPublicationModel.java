/*
 * Holds one publication's fields plus a map of its projects keyed by device type ("mobile",
 * "tablet", "desktop"), filled from a raw map and serialized by Jackson through field access. The
 * constructor filters the raw "folders" list into that map and copies entries into same-named
 * fields by reflection. A current project is picked by currentProjectKey or, failing that, by the
 * order from getDeviceTypes, and several getters read from it. Download markers "d_id",
 * "d_updated_at" and "d_size" live inside project maps: merge carries them over when projects are
 * replaced, and clearCachedProjects strips them. lastSyncTime uses -1 for unset and -2 for a
 * failed sync.
 */
package com.dratazo.sdk.core.publications;

import app.config.AppGlobals;
import androidx.annotation.Keep;


import app.reporting.ErrorReporter;

import app.publication.PublicationManager;

import app.util.DeviceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;


import app.messaging.ChannelHub;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PSCPublicationModel {

  @Keep
  private String id = null;

  @Keep
  private String name = null;

  @Keep
  private String iconId = null;

  @Keep
  private String token = null;

  @Keep
  private Boolean shared = null;

  @Keep
  private String userId = null;

  @JsonIgnore
  public HashMap extras;

  @Keep
  private String currentProjectKey;

  @Keep
  private HashMap projects = new HashMap();

  @Keep
  private ArrayList<String> links;

  @Keep
  private Number lastSyncTime = -1;

  @JsonIgnore
  public static ArrayList<String> deviceTypes;

  /**
   * A null obj leaves every field at its initializer.
   */
  public PSCPublicationModel(HashMap obj) {
    Field[] fields = getClass().getDeclaredFields();

    if (obj != null) {
      ArrayList<HashMap> projectsArray =
          (ArrayList<HashMap>) obj.get("folders");
      if (projectsArray != null) {
        HashMap projects = new HashMap();
        // Only folders whose status matches this build are kept: "dev" when AppGlobals.getBuildMode() returns 1,
        // otherwise "prod". A later folder of the same type replaces an earlier one.
        String status = AppGlobals.getBuildMode() == 1 ? "dev" : "prod";
        for (HashMap projectObj : projectsArray) {
          String type = (String) projectObj.get("type");
          if (type != null) {
            String projectStatus = (String) projectObj.get("status");
            if (projectStatus != null && projectStatus.equals(status)) {
              // Example: in a non-dev build, folders
              // [{type:"mobile",status:"prod"},{type:"tablet",status:"dev"}] give {mobile: first
              // folder}.
              projects.put(type, projectObj);
            }
          }
        }

        // Writing the filtered map into obj lets the reflection loop assign it to projects. This
        // changes the caller's map and replaces any "projects" it already held.
        obj.put("projects", projects);
      }
    }

    // Fields are matched by name against obj's keys, and absent or null values keep the
    // initializer. A value of the wrong type throws inside the try, and that field is left
    // unchanged.
    for (Field field : fields) {
      Object objectValue = (obj != null ? obj.get(field.getName()) : null);
      if (objectValue != null) {
        try {
          field.set(this, objectValue);
        } catch (Exception e) {
          ErrorReporter.getInstance();
        }
      }
    }
  }

  @JsonIgnore
  public static ArrayList<String> getDeviceTypes() {
    if (PSCPublicationModel.deviceTypes == null) {
      PSCPublicationModel.deviceTypes = new ArrayList<String>();
      if (DeviceInfo.isNotLargeScreen()) {
        PSCPublicationModel.deviceTypes.add("mobile");
        PSCPublicationModel.deviceTypes.add("tablet");
      } else {
        PSCPublicationModel.deviceTypes.add("tablet");
        PSCPublicationModel.deviceTypes.add("mobile");
      }
      PSCPublicationModel.deviceTypes.add("desktop");
    }

    return PSCPublicationModel.deviceTypes;
  }

  @JsonIgnore
  public final boolean clearCachedProjects(Boolean reinitViewer) {
    boolean result = false;
    for (String key : getDeviceTypes()) {
      HashMap projectModel = (HashMap) projects.get(key);
      if (projectModel != null) {
        String downloadId = (String) projectModel.get("d_id");
        String publicationId = (String) projectModel.get("id");

        projectModel.remove("d_id");
        projectModel.remove("d_updated_at");
        projectModel.remove("d_size");

        PublicationManager manager = PublicationManager.getInstance();
        if (publicationId != null) {
          manager.entries.remove(publicationId);
          manager.releaseVersion(publicationId, -1L);
        }

        if (downloadId != null) {
          PublicationManager downloadManager = PublicationManager.getInstance();
          downloadManager.entries.remove(downloadId);
          downloadManager.releaseVersion(downloadId, -1L);
          result = true;
        }
      }
    }

    ChannelHub.getInstance().remove(this.id);

    if (reinitViewer) {
      app.publication2.PublicationManager.getInstance().notifyChanged();
    }

    return result;
  }

  @JsonIgnore
  public final HashMap getCurrentProject() {
    HashMap result = null;

    if (currentProjectKey != null) {
      result = (HashMap) projects.get(currentProjectKey);
    }

    if (result == null) {
      for (String key : getDeviceTypes()) {
        result = (HashMap) projects.get(key);
        if (result != null) {
          break;
        }
      }
    }

    return result;
  }

  @JsonIgnore
  public final Object getCurrentProjectValue(String key) {
    HashMap project = getCurrentProject();
    if (project != null) {
      return project.get(key);
    }
    return null;
  }

  public final String getCurrentProjectKey() {
    // Unlike getCurrentProject, a set key is returned even if no project exists for it. "tablet"
    // is the default when there are no projects.
    String result = currentProjectKey;

    if (result == null) {
      // Search for first keys
      for (String key : getDeviceTypes()) {
        HashMap project = (HashMap) projects.get(key);

        if (project != null) {
          result = key;
          break;
        }
      }

      if (result == null) {
        result = "tablet";
      }
    }

    return result;
  }

  @JsonIgnore
  public final long getDownloadTime() {
    String updatedAt = (String) getCurrentProjectValue("d_updated_at");
    return updatedAt != null ? app.time.DateParser.parseMillis(updatedAt) / 1000L : 0L;
  }

  public final Number getLastSyncTime() {
    if (lastSyncTime != null) {
      return lastSyncTime;
    }
    return -1;
  }

  @JsonIgnore
  public final long getUpdatedAt() {
    String updatedAt = (String) getCurrentProjectValue("updated_at");
    return updatedAt != null ? app.time.DateParser.parseMillis(updatedAt) / 1000L : 0L;
  }

  public final Boolean isShared() {
    if (shared != null) {
      return shared;
    }
    return Boolean.FALSE;
  }

  @JsonIgnore
  public final Boolean isDownloaded() {
    Boolean result = PublicationManager.getInstance().isComplete(
        getPublicationId(), getUpdatedAt());
    if (!result) {
      result = PublicationManager.getInstance().isComplete(
          getDownloadId(), getDownloadTime());
    }
    return result;
  }

  @JsonIgnore
  public final boolean isSynced() {
    // The unset value -1 also counts as synced. Only -2 from markSyncFailed, or null, does not.
    return lastSyncTime != null && lastSyncTime.longValue() != -2L;
  }

  @JsonIgnore
  public final void merge(PSCPublicationModel model) {
    if (model.id != null) {
      this.id = model.id;
    }
    if (model.name != null) {
      this.name = model.name;
    }
    if (model.iconId != null) {
      this.iconId = model.iconId;
    }
    if (model.token != null) {
      this.token = model.token;
    }
    if (model.shared != null) {
      this.shared = model.shared;
    }
    if (model.userId != null) {
      this.userId = model.userId;
    }
    if (model.extras != null) {
      this.extras = model.extras;
    }
    if (model.currentProjectKey != null) {
      this.currentProjectKey = model.currentProjectKey;
    }
    if (model.projects != null && model.projects.size() > 0) {
      // Restore download cache info
      if (this.projects != null) {
        // Markers are copied only for device-type keys, into the incoming model's own project
        // maps, so they survive the swap below.
        for (String key : getDeviceTypes()) {
          HashMap modelProject = (HashMap) model.projects.get(key);
          if (modelProject != null) {
            HashMap project = (HashMap) this.projects.get(key);
            if (project != null) {
              Object downloadId = project.get("d_id");
              Object downloadUpdatedAt = project.get("d_updated_at");
              Object downloadSize = project.get("d_size");
              if (downloadId != null) {
                modelProject.put("d_id", downloadId);
              }
              if (downloadUpdatedAt != null) {
                modelProject.put("d_updated_at", downloadUpdatedAt);
              }
              if (downloadSize != null) {
                modelProject.put("d_size", downloadSize);
              }
            }
          }
        }
      }

      // An empty incoming map keeps the current projects.
      this.projects = model.projects;
    }
    if (model.links != null && model.links.size() > 0) {
      ArrayList<String> linksArrays = model.links;
      if (this.links != null && this.links.size() > 0) {
        List list = app.config.AppConfig.toList(linksArrays);
        list.addAll(app.config.AppConfig.toList(this.links));
        linksArrays = (ArrayList<String>) app.config.AppConfig.copyOf(list);
      }
      this.links = linksArrays;
    }
    // An incoming -1, which is also the default, never overwrites a recorded time or a -2 failure.
    if (model.lastSyncTime != null && model.lastSyncTime.longValue() != -1L) {
      this.lastSyncTime = model.lastSyncTime;
    }
  }

  @JsonIgnore
  public final void setCurrentProjectValue(String key, Object value) {
    HashMap project = getCurrentProject();
    if (project != null) {
      project.put(key, value);
    }
  }

  @JsonIgnore
  public final boolean changeCurrentProjectKey(String value) {
    // Example: current "tablet" with value "tablet" returns false, while null with current
    // "tablet" returns true and clears the key.
    boolean result = (value != null &&
        !value.equals(currentProjectKey)) ||
        value == null &&
            this.currentProjectKey != null;
    if (result) {
      this.currentProjectKey = value;
    }

    return result;
  }

  @JsonIgnore
  public final String getDownloadId() {
    return (String) getCurrentProjectValue("d_id");
  }

  public final String getIconId() {
    return this.iconId;
  }

  public final String getId() {
    return this.id;
  }

  public final ArrayList<String> getLinks() {
    return this.links;
  }

  public final String getName() {
    return this.name;
  }

  /**
   * @return the publicationId
   */
  @JsonIgnore
  public final String getPublicationId() {
    return (String) getCurrentProjectValue("id");
  }

  /**
   * @return the projects
   */
  public final HashMap getProjects() {
    return this.projects;
  }

  /**
   * @return the token
   */
  public final String getToken() {
    return this.token;
  }

  /**
   * @return the userId
   */
  public final String getUserId() {
    return this.userId;
  }

  @JsonIgnore
  public final boolean hasNoProjects() {
    return projects.size() <= 0;
  }

  @JsonIgnore
  public final void markSyncFailed() {
    // isSynced stays false until a merge brings a time other than -1.
    this.lastSyncTime = -2;
  }
}
