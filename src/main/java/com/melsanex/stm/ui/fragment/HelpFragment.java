/*
 * Builds a help screen with four buttons that hand off to a phone dialer, an email app or a terms
 * screen opened in one of two modes. The email path does the most work. It gathers app build,
 * device, OS and memory details into the message body, dumps the device log with logcat into a
 * private file, and attaches that file through a content URI. Dial and email launches are reported
 * to the app's tracker only after startActivity returns without throwing, and failures are logged
 * and shown as a toast.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.providers.STContentProvider;
import com.melsanex.stm.ui.TermsConditionsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class HelpFragment extends Fragment {
    /**
     * Holds the inflated layout that onCreateView builds and returns.
     */
    private View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.frag_help, container, false);

        // Each button only delegates to a public open method, so those methods can also be called
        // directly.
        Button callSupport = (Button) mView.findViewById(R.id.help_call_support);
        callSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openCallSupport();
            }
        });

        Button emailSupport = (Button) mView.findViewById(R.id.help_email_support);
        emailSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openEmailSupport();
            }
        });

        Button terms = (Button) mView.findViewById(R.id.help_terms_of_use);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openTerms();
            }
        });

        Button privacy = (Button) mView.findViewById(R.id.help_privacy_policy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacy();
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setupBus();
    }

    private void setupBus() {
    }

    public void openCallSupport() {
        EPOCLogger.d("Dialing Support");
        // The application context supplies resources and the toast, and getActivity() must be
        // non-null here, so the fragment has to be attached.
        Context context = getActivity().getApplicationContext();
        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            // The number comes from a string resource with the tel: scheme prefixed; ACTION_DIAL
            // only fills in the dialer, so the user still presses call and no call permission is
            // needed.
            String phoneNumberUri = "tel:" + context.getResources().getString(R.string.support_phone_number);
            EPOCLogger.d("Phone number is: " + phoneNumberUri);
            dialIntent.setData(Uri.parse(phoneNumberUri));
            startActivity(dialIntent);

            // Reached only if startActivity did not throw, so a failed launch is never tracked.
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMGlobalSettingsCallUsView);
        } catch (Exception e) {
            EPOCLogger.e("HelpFragment", "Error while Dialing Support in openCallSupport()", e);
            // Covers the case where no app handles ACTION_DIAL, which startActivity reports as an
            // exception.
            Toast.makeText(context, "This device doesn't support phone calls",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void openEmailSupport() {

        /*
         * Get the various informations to place into the email. Includes:
         *
         * - App Version info
         * - Device Info
         * - Android Version
         * - Memory Usage
         *
         * Will also retrieve the device log (via logcat), and
         * write it to the app's files folder, so that it can be attached to the
         * email.
         */

        Context context = getActivity().getApplicationContext();

        //retrieve the Memory statistics

        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        // Fills memInfo for the current process; its totals are in kilobytes, so dividing by
        // 1024.0 gives megabytes as a double: 51200 kB prints as "50.0", and an uneven size like
        // 49278 kB prints as "48.123046875".
        Debug.getMemoryInfo(memInfo);

        // format the memory statistics

        String memInfoFormatted = context.getString(R.string.support_email_memory,
                String.valueOf((memInfo.getTotalPss() / 1024.0)),
                String.valueOf((memInfo.getTotalPrivateDirty() / 1024.0)),
                String.valueOf((memInfo.getTotalSharedDirty() / 1024.0)));

        // format the Android Release Information

        String androidInfoFormatted = context.getString(R.string.support_email_os,
                Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT);

        // retrieve and format device model info
        String deviceModel = Build.MODEL;
        String deviceInfoFormatted = context.getString(R.string.support_email_device,
                Build.MANUFACTURER, deviceModel);

        // Retrieve the formatted build information

        PackageManager manager = getActivity().getApplicationContext().getPackageManager();
        // These defaults are kept if the package lookup fails, so the email still builds with an
        // empty version name and version code 0.
        String buildName = "";
        int buildVersion = 0;
        try {
            buildName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
            buildVersion = manager.getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            EPOCLogger.e("Issue retreiving build info", e);

        }

        // Build number and date come from string resources, separately from the package's version
        // name and code.
        String buildNumber = context.getString(R.string.build_number);
        String buildDate = context.getString(R.string.build_date);

        String stmBuild = context.getString(R.string.support_email_stmbuild,
                buildName, buildVersion, buildNumber, buildDate);

        // Declared outside the try so the finally block can close the reader and stop the process
        // even if exec or a read fails partway.
        java.lang.Process process = null;
        BufferedReader bufferedReader = null;
        StringBuilder log = new StringBuilder();

        // "-d" dumps the current log buffer and exits, so readLine eventually returns null and the
        // loop ends; "*:*" selects every tag at every priority.
        try {
            // Retrieve all log entries
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "*:*"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            //Read log entries line by line
            String line = "";
            // readLine strips line terminators, so the platform separator is appended after each
            // line to keep the log readable.
            String separator = System.getProperty("line.separator");
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
        } catch (IOException e) {
            // After a failure the log keeps whatever lines were read, possibly none, and that text
            // is still written to the file below.
            EPOCLogger.e("IOException when getting logcat", e);
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException f) {
                EPOCLogger.e("IOException when closing Bufferred Reader logcat", f);
            }
            // Ends the logcat process if it is still running, for example after a read error.
            if (process != null) process.destroy();
        }

        //create log file

        File dir = context.getFilesDir();
        // Note: this will not fail even if the folder is existing.
        dir.mkdirs();
        final File file;
        // The fixed name must match the one in the content URI below; FileOutputStream without
        // append truncates, so each email overwrites the previous log.
        file = new File(dir, "logcat.txt");
        FileOutputStream fileOutputStream = null;
        try {

            fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream);

            streamWriter.write(log.toString());
            streamWriter.flush();
            // Closing the writer also closes fileOutputStream; the close in finally covers paths
            // where creating the writer or writing threw first.
            streamWriter.close();
        } catch (FileNotFoundException e) {
            EPOCLogger.e("Issues accessing file system", e);
        } catch (IOException e) {
            EPOCLogger.e("Issues accessing file system", e);
        } finally {
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                EPOCLogger.e("Issues accessing file system", e);
            }
        }

        // Get the URI for the logcat file: the app's own provider serves it, as a file URI can't
        // leave the app from Android 7 on

        Uri logCatUri = Uri.parse("content://" + STContentProvider.AUTHORITY + "/logcat.txt");

        // format the complete string to be used in the email.

        String emailBody = context.getString(R.string.support_email_formatted,
                stmBuild, deviceInfoFormatted, androidInfoFormatted,
                memInfoFormatted);

        // EXTRA_EMAIL expects a String array, even for a single address. The body holds build,
        // device, OS and memory sections in that order, while the log travels only as an
        // attachment.
        String[] addressee = {getResources().getString(
                R.string.support_email)};
        String subject = getString(R.string.support_email_subject);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choice of handling apps to ones that accept email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addressee);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        // Attaches the provider-served log file rather than putting its text in the body.
        emailIntent.putExtra(Intent.EXTRA_STREAM, logCatUri);

        try {
            startActivity(emailIntent);
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMGlobalSettingsEmailView);
        } catch (Exception e) {
            EPOCLogger.e("Issue sending email", e);

            // The error text here comes from a resource, unlike the fixed text in openCallSupport.
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.email_not_supported),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the same activity as openPrivacy; the two differ only in the tocExtraKey value, which
     * is 0 here and 1 there.
     */
    public void openTerms() {
        try {
            Intent i = new Intent(getActivity().getApplicationContext(),
                    TermsConditionsActivity.class);
            i.putExtra("tocExtraKey", 0);
            startActivity(i);
        } catch (Exception e) {
            EPOCLogger.e("Issue sending link", e);
        }
    }

    public void openPrivacy() {
        try {
            Intent i = new Intent(getActivity().getApplicationContext(),
                    TermsConditionsActivity.class);
            i.putExtra("tocExtraKey", 1);
            startActivity(i);
        } catch (Exception e) {
            EPOCLogger.e("Issue sending link", e);
        }
    }
}
