/*
 * Shows a dialog with a scrollable snapshot of the device log taken when the dialog is built, plus
 * a button that clears the log buffer. The text comes from running logcat as a child process and
 * reading its output line by line. The log field keeps what was already shown for the life of this
 * fragment instance.
 */
package com.valdator.u20apupg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogsDialogFragment extends DialogFragment {
    private StringBuilder log = new StringBuilder();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_logs_dialog, null);

        TextView logTextView = v.findViewById(R.id.logTextView);
        logTextView.setMovementMethod(new ScrollingMovementMethod());

        try {
            // logcat -d dumps the current buffer and exits, so the read loop below ends instead of
            // waiting for new entries.
            Process process = Runtime.getRuntime().exec(
                    "logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder tempLog = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Keeps only the text after the first ": ", so "I/Tag: hello" becomes "hello"; a
                // line without ": " gives indexOf -1, plus 2 is 1, so only its first character is
                // dropped.
                line = line.substring(line.indexOf(": ") + 2);
                tempLog.append(line);
                tempLog.append("\n");
            }
            bufferedReader.close();
            process.destroy();

            // Any copy of the previously stored text is removed from the new dump before
            // appending; on the first call log is empty and the dump is kept whole.
            log.append(tempLog.toString()
                    .replace(log.toString(), ""));
            logTextView.setText(log.toString());

        } catch (IOException e) {
        }
        // If running logcat fails, the exception is ignored and the dialog still opens with an
        // empty text view.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Logcat ")
                .setNegativeButton(" CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setView(v)
                .setPositiveButton("logcat Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String msg = "/n";

                        try {
                            // logcat -c clears the device log buffer, and the dialog then closes,
                            // since AlertDialog buttons dismiss it by default.
                            Process process = Runtime.getRuntime().exec("logcat -c");
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                msg += line + "/n";
                            }
                            bufferedReader.close();
                            process.destroy();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setView(v).create();
    }
}
