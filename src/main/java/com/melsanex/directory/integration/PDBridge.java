/*
 * Holds one process-wide instance that stands in for every integration interface the directory
 * uses, forwarding each call to the host environment, network bridge or credentials object
 * supplied to initialize. Most forwarding methods dereference those fields directly, so initialize
 * must run first; only isAppExiting and getHostApp fall back to defaults. It also keeps directory
 * preferences in a private SharedPreferences file, which are used to detect host app version
 * changes and are wiped by resetPDData. The timer, logger and pin flag are simply stored here for
 * other code to read back.
 */
package com.melsanex.directory.integration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLTrackManager;
import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.logger.EPOCLogger;

/**
 * This singleton manages the internal implementation of the Provider Directory interfaces used to access a caller application's
 * functionality, delegating each call to the host environment, network bridge or auth credentials it was initialized with.
 *
 */
public class PDBridge implements HostEnvironment, NetworkBridge, AuthCredentials, ShouldPinDisabledTemp {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking; the private constructor keeps this the only instance.
     */
    private static PDBridge INSTANCE = new PDBridge();

    private HostEnvironment mHostEnvironment;
    private NetworkBridge mNetworkBridge;
    private AuthCredentials mAuthCredentials;
    private SharedPreferences mSharedPrefs;
    private String mHostAppVersion;
    private boolean mIsHostAppVersionChanged;
    /**
     * Volatile, and written last in initialize, so a thread that reads true also sees the
     * collaborators and preferences set before it.
     */
    private volatile boolean mIsInitialized;
    private boolean shouldPinTempDisabledFlag = false;
    private DirectoryEventLogger logger;
    private PDTimer pdTimer;

    private PDBridge() {
    }

    public static PDBridge getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * The setters run first because getContext delegates to the host environment; the preferences
     * file is then opened through that context and the DAO is forced before the instance is marked
     * initialized.
     */
    public void initialize(final HostEnvironment hostEnvironment, final NetworkBridge networkBridge, final AuthCredentials authCredentials, final PDTimer pdTimer, final DirectoryEventLogger logger) {
        setHostEnvironment(hostEnvironment);
        setNetworkBridge(networkBridge);
        setAuthCredentials(authCredentials);
        setPDTimer(pdTimer);
        setLogger(logger);
        mSharedPrefs = getInstance().getContext().getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        // make sure the database is available...
        DirectorySetup.getInstance().getDirectoryDAOForce();
        mIsInitialized = true;
    }

    /**
     * Wipes every directory preference and the recent searches; when initialize has not run, the
     * preferences are opened from the given context rather than the host environment.
     */
    public void resetPDData(Context context) {
        if (!isInitialized()) {
            //if not initialed, establish mSharedPrefs from the provided context
            mSharedPrefs = context.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        }

        // commit writes synchronously, so the clear has landed before the last read version name
        // is written back; keeping it stops the next getHostVersionName from seeing the wipe as a
        // version change.
        mSharedPrefs.edit().clear().commit();
        mSharedPrefs.edit().putString("host_app_version_name", mHostAppVersion).commit();
        EPOCLogger.e("Detected Melsanex user changed, cleaning directory preferences");

        // Clear the recent searches from sqLite
        if (DirectorySetup.getInstance().getDirectoryDAO() != null) {
            // A database failure is logged and swallowed, so the preference reset still stands.
            try {
                DirectorySetup.getInstance().getDirectoryDAO().deleteRecentSearch();
            } catch (SQLException e) {
                EPOCLogger.e("Could not delete recent searches: " + e.getMessage());
            }
        }
    }

    public void setHostEnvironment(HostEnvironment pHostEnvironment) {
        mHostEnvironment = pHostEnvironment;
    }

    public void setNetworkBridge(NetworkBridge networkBridge) {
        mNetworkBridge = networkBridge;
    }

    public void setAuthCredentials(AuthCredentials pAuthCredentials) {
        mAuthCredentials = pAuthCredentials;
    }

    public void setLogger(DirectoryEventLogger logger) {
        this.logger = logger;
    }

    public DirectoryEventLogger getLogger() {
        return logger;
    }

    /** HostEnvironment methods **/
    @Override
    public boolean isAppExiting() {
        // Without a host environment this answers false instead of failing, so it can be called
        // before initialize.
        return mHostEnvironment != null ? mHostEnvironment.isAppExiting() : false;
    }

    @Override
    public HostApp getHostApp() {
        // Defaults to STM before initialize, which also makes getAppTitle pick the care provider
        // title.
        return mHostEnvironment != null ? mHostEnvironment.getHostApp() : HostApp.STM;
    }

    @Override
    public Fragment getDrawerFragment() {
        Fragment drawer = mHostEnvironment.getDrawerFragment();
        // instanceof is false for null, so a missing drawer also throws this ClassCastException
        // instead of returning null.
        if (!(drawer instanceof DrawerLayout.DrawerListener)) {
            throw new ClassCastException("DrawerFragment returned by PDBridge.getDrawerFragment() must implement DrawerListener.");
        }
        return drawer;
    }

    @Override
    public void exitProviderDirectory(Activity someActivity, boolean removeChoice) {
        mHostEnvironment.exitProviderDirectory(someActivity, removeChoice);
    }

    @Override
    public Context getContext() {
        return mHostEnvironment.getContext();
    }

    /** NetworkBridge methods **/
    @Override
    public String getBaseHost() {
        return mNetworkBridge.getBaseHost();
    }

    @Override
    public void invokeWebService(final RequestInterface pRequest, final ResponseInterface pResponseHandler, boolean pDoGet) {
        mNetworkBridge.invokeWebService(pRequest, pResponseHandler, pDoGet);
    }

    @Override
    public void invokeWebService(final RequestInterface pRequest, final ResponseInterface pResponseHandler, boolean pDoGet, boolean bypassSslPinning) {
        mNetworkBridge.invokeWebService(pRequest, pResponseHandler, pDoGet, bypassSslPinning);
    }

    @Override
    public CLTrackManager getCLTrackManager() {
        return mHostEnvironment.getCLTrackManager();
    }

    /** AuthCredentials methods **/
    @Override
    public String getUsername() {
        // Each credential getter forwards to the object given to initialize, so values reflect
        // whatever it returns at call time.
        return mAuthCredentials.getUsername();
    }

    @Override
    public String getToken() {
        return mAuthCredentials.getToken();
    }

    @Override
    public String getUserId() {
        return mAuthCredentials.getUserId();
    }

    @Override
    public String getOccupationId() {
        return mAuthCredentials.getOccupationId();
    }

    @Override
    public String getEmailAddress() {
        return mAuthCredentials.getEmailAddress();
    }

    @Override
    public String getFirstName() {
        return mAuthCredentials.getFirstName();
    }

    @Override
    public String getLastName() {
        return mAuthCredentials.getLastName();
    }

    @Override
    public String getUserTitle() {
        return mAuthCredentials.getUserTitle();
    }

    @Override
    public boolean isEnterpriseUser() {
        return mAuthCredentials.isEnterpriseUser();
    }

    /**
     * Only reflects the last getHostVersionName call and stays false until that method has run.
     */
    public boolean isHostAppVersionChanged() {
        return mIsHostAppVersionChanged;
    }

    /**
     * Compares the installed version name with the stored one; a missing or different stored
     * value, for example 2.0 stored against 2.1 installed, is overwritten and sets the changed
     * flag, while equal values clear it.
     */
    public String getHostVersionName() throws PackageManager.NameNotFoundException {
        String previousVersionName = mSharedPrefs.getString("host_app_version_name", null);
        PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        mHostAppVersion = pi.versionName;
        boolean isUnchanged = previousVersionName != null && previousVersionName.equals(mHostAppVersion);

        if (!isUnchanged) {
            //if the value not exist or changed
            mSharedPrefs.edit().putString("host_app_version_name", mHostAppVersion).commit();
            mIsHostAppVersionChanged = true;
        } else {
            mIsHostAppVersionChanged = false;
        }

        return mHostAppVersion;
    }

    public ColleagueStmOperationsFragment getNewColleagueStmOperationsFragment() {
        return mHostEnvironment.getNewColleagueStmOperationsFragment();
    }

    public SimpleStmOperations getNewSimpleStmOperations() {
        return mHostEnvironment.getNewSimpleStmOperations();
    }

    public int getAppTitle() {
        return (getHostApp() == HostApp.STM ? R.string.title_care_provider : R.string.title_provider_directory);
    }

    /**
     * The value is only stored here; it starts false and getShouldPinTempDisabled returns it.
     */
    @Override
    public void shouldPinTempDisabled(boolean pinDisabledTemp) {
        shouldPinTempDisabledFlag = pinDisabledTemp;
    }

    public boolean getShouldPinTempDisabled() {
        return shouldPinTempDisabledFlag;
    }

    public void setPDTimer(PDTimer pdTimer){
        this.pdTimer = pdTimer;
    }

    public PDTimer getPDTimer(){
        return pdTimer;
    }
}
