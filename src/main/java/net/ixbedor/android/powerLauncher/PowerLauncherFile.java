/*
 * Keeps two settings in static fields mirrored to a file under ixbedor/resources on external
 * storage: the package to launch and whether the power listener service should run. The file holds
 * one line such as "package@true@"; loadFile parses it and saveFile rewrites both fields together.
 * Getters reload from disk before answering and setters save at once. The file, not the fields, is
 * therefore the state shared between the boot receiver, the widget and the service.
 */
package net.ixbedor.android.powerLauncher;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PowerLauncherFile {
    static String fileName = Environment.getExternalStorageDirectory() + "/ixbedor/resources/settings";

    /**
     * The text "null", not a null reference, marks that no package is chosen.
     */
    static String packageName = "null";
    static boolean D = false, _fileExists = false, serviceRunning = false;

    @SuppressWarnings("resource")
    public static void loadFile() {
        String line;
        BufferedReader reader;
        ArrayList<String> dataLines = new ArrayList<String>();

        try {
            dataLines.clear();

            if (D) Log.d("FILETEST", "name = " + fileName);
            reader = new BufferedReader(new FileReader(fileName));
            while ((line = reader.readLine()) != null) {
                dataLines.add(line);
                // parse data
                StringTokenizer stringToken = new StringTokenizer(line, "@");
                // Token 0 is the package and token 1 the running flag; extra tokens are ignored.
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a damaged
                // flag reads as false.
                int i = 0;
                while (stringToken.hasMoreTokens()) {
                    String token = stringToken.nextToken();
                    if (i == 0) {
                        packageName = token;
                    }
                    if (i == 1) {
                        serviceRunning = Boolean.parseBoolean(token);
                    }

                    i++;
                }
            }
            reader.close();
            _fileExists = true;
        } catch (FileNotFoundException e) {
            // A missing file leaves both fields at their last values.
            _fileExists = false;
            e.printStackTrace();

        } catch (IOException e) {
            _fileExists = false;
            e.printStackTrace();

        }
    }

    public static void saveFile() {
        try {
            FileWriter writer;
            writer = new FileWriter(fileName);
            // Both fields are written every time, so a setter also rewrites the other field from
            // memory; load first if another component may have changed it.
            writer.append(packageName);
            writer.append('@');
            writer.append(Boolean.toString(serviceRunning));
            writer.append('@');
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getPackageName() {
        loadFile();
        if (!packageName.equals("null"))
            return packageName;
        else
            return "null";
    }

    public static boolean getServiceRunning() {
        loadFile();
        return serviceRunning;
    }

    public static void setServiceRunning(boolean state) {
        serviceRunning = state;
        saveFile();
    }

    public static void setPackageName(String name) {
        packageName = name;
        saveFile();
    }

    public static void clearPackageName() {
        packageName = "null";
        saveFile();
    }

    /**
     * Reports whether the settings file could be read just now, and refreshes the fields from it
     * as a side effect.
     */
    public static boolean fileExists() {
        loadFile();
        return (_fileExists);
    }
}
