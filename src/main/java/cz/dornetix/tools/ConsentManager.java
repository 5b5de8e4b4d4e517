/*
 * Drives the UMP consent flow from activity lifecycle events. Activity creation, the app coming to
 * the foreground and network changes while it is visible all request a consent info update, and a
 * form is then loaded and shown when consent is required. The singleton tracks the newest created
 * or started activity through a weak reference, whether an update is in flight, and when the last
 * update finished, which limits automatic checks to one per four hours. initApp must run before
 * getInstance, because the constructor reads the context that initApp stores. With
 * delayFirstUpdate true, no automatic check runs until requestUpdate is called once.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager implements Application.ActivityLifecycleCallbacks, NetworkStateReceiver.Listener
{
  /**
   * Four hours in milliseconds: 4 × 60 × 60,000 = 14,400,000.
   */
  private final static long FORM_UPDATE_FREQUENCY = 4L * 60L * 60000L;

  private static boolean isInitialized = false;
  private static boolean delayUpdate = false;
  private static Context applicationContext;
  private static volatile ConsentManager instance = null;

  private final ConsentRequestParameters consentParams;
  private final ConsentInformation consentInformation;
  private final NetworkStateReceiver networkStateReceiver;

  private boolean updating = false;
  private long lastUpdateTime = 0;
  private boolean formIsShowing = false;
  private int activitiesAlive = 0;
  private int activitiesRunning = 0;
  /**
   * Held weakly so a destroyed activity can be collected; forms are shown on whichever activity
   * was created or started last.
   */
  private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

  private ConsentManager()
  {
    consentParams = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
    consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext);
    networkStateReceiver = new NetworkStateReceiver();
  }

  static void checkIfInitialized()
  {
    if (!isInitialized()) {
      // getInstance relies on this throw to refuse to construct the singleton before initApp has
      // stored the application context.
      throw new NullPointerException("ConsentManager not initialized, make sure to call ConsentManager.initApp first!");
    }
  }

  public static synchronized ConsentManager getInstance()
  {
    if (instance == null) {
      checkIfInitialized();
      instance = new ConsentManager();
    }
    return instance;
  }

  public static void initApp(Application application)
  {
    initApp(application, false);
  }

  public static void initApp(Application application, boolean delayFirstUpdate)
  {
    applicationContext = application.getApplicationContext();
    delayUpdate = delayFirstUpdate;
    isInitialized = true;
    // isInitialized is set before getInstance is called, because getInstance would otherwise
    // throw.
    application.registerActivityLifecycleCallbacks(getInstance());
  }

  public static synchronized boolean isInitialized()
  {
    return isInitialized;
  }


  /**
   * Clears updating on success, on failure, or when no activity is running, so that requestUpdate
   * can run again. A successful load also restarts the four-hour throttle.
   */
  private void loadForm(boolean force)
  {
    final Activity activity = activityRef.get();
    if (Tools.isActivityRunning(activity)) {
      UserMessagingPlatform.loadConsentForm(
        activity,
        consentForm -> {
          lastUpdateTime = System.currentTimeMillis();
          updating = false;
          showForm(consentForm, force);
        },
        requestConsentError -> updating = false
      );
    } else {
      updating = false;
    }
  }

  /**
   * Shows the form only on a running activity, and only when forced or when consent is REQUIRED. A
   * form dismissed while the status is neither OBTAINED nor NOT_REQUIRED is loaded and shown
   * again, so the flow repeats until the user makes a decision.
   */
  private void showForm(ConsentForm form, boolean force)
  {
    if (formIsShowing) return;
    if (activityRef != null) {
      final Activity activity = activityRef.get();
      if (Tools.isActivityRunning(activity) && (force || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)) {
        if (form != null) {
          formIsShowing = true;
          form.show(
            activity,
            formError -> {
              formIsShowing = false;
              int status = consentInformation.getConsentStatus();
              if (status != ConsentInformation.ConsentStatus.OBTAINED && status != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                loadForm(force);
              }
            }
          );
          return;
        }
        loadForm(force);
      }
    }
  }

  public boolean isConsentFormAvailable()
  {
    int status = consentInformation.getConsentStatus();
    // True for OBTAINED or REQUIRED; the other statuses, such as NOT_REQUIRED, give false.
    return status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.REQUIRED;
  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {
    ++activitiesAlive;
    activityRef = new WeakReference<Activity>(activity);
    if (!delayUpdate) {
      requestUpdate();
    }
  }

  public void onActivityDestroyed(Activity activity)
  {
    --activitiesAlive;
  }

  public void onActivityStarted(Activity activity)
  {
    ++activitiesRunning;
    activityRef = new WeakReference<Activity>(activity);
    // Only the 0→1 transition, when the app comes to the foreground, registers the network
    // receiver; onActivityStopped unregisters it on the 1→0 transition.
    if (activitiesRunning == 1) {
      networkStateReceiver.register(applicationContext, this);
      if (!delayUpdate) {
        requestUpdate();
      }
    }
  }

  public void onActivityStopped(Activity activity)
  {
    --activitiesRunning;
    if (activitiesRunning == 0) {
      networkStateReceiver.unregister(applicationContext);
    }
  }

  public void onActivityPaused(Activity activity) {}
  public void onActivityResumed(Activity activity) {}
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  public void onConnectionChange(boolean connected)
  {
    // The connected flag is ignored, so any change triggers a retry, subject to the throttle in
    // requestUpdate.
    if (activitiesRunning > 0 && !formIsShowing && !delayUpdate) {
      requestUpdate();
    }
  }

  public void requestUpdate()
  {
    // Any call lifts the delay set by initApp, which enables the later automatic checks.
    delayUpdate = false;
    if (updating) return;
    // REQUIRED bypasses the four-hour throttle, so pending consent is checked again on every
    // trigger.
    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
      lastUpdateTime = 0;
    }
    long currentTimeMillis = System.currentTimeMillis();
    if (currentTimeMillis - lastUpdateTime < FORM_UPDATE_FREQUENCY) return;
    final Activity activity = activityRef.get();
    if (Tools.isActivityRunning(activity)) {
      updating = true;
      this.consentInformation.requestConsentInfoUpdate(
        activity,
        consentParams,
        () -> {
          if (this.consentInformation.isConsentFormAvailable()) {
            loadForm(false);
          } else {
            updating = false;
          }
        },
        requestConsentError -> {
          updating = false;
          // Only INTERNAL_ERROR starts the throttle; other errors allow an immediate retry on the
          // next trigger.
          if (requestConsentError.getErrorCode() == FormError.ErrorCode.INTERNAL_ERROR) {
            lastUpdateTime = System.currentTimeMillis();
          }
        }
      );
    }
  }

  public void showConsentForm()
  {
    // Forced so the form appears even when consent is already OBTAINED. It also bypasses the
    // throttle and the updating flag.
    loadForm(true);
  }
}
