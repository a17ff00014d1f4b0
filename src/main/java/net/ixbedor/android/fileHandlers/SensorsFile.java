/*
 * Holds two static tables of 16 ints, values and thresholds, and moves them to and from a text
 * file under Y-Dash/sensors on external storage. The file is one run of '#'-separated numbers: the
 * first 16 fill tableValues and the rest fill tableThresholds. loadFile parses into the shared
 * arrays and records whether the read worked. The getters hand out those same arrays, the setters
 * copy into them, and saveFile writes them back in the same order.
 */
package net.ixbedor.android.fileHandlers;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SensorsFile
{
	static boolean D = false;
	static boolean _fileExists;
	/**
	 * Shared by every caller: loads, setters and anyone holding an array from a getter all touch
	 * these same two arrays.
	 */
	static int[] tableValues = new int[16];
	static int[] tableThresholds = new int[16];

	static String path = Environment.getExternalStorageDirectory().toString() + "/Y-Dash/sensors/";

	@SuppressWarnings("resource")
	public static void loadFile(String name)
	{
		String line;
		BufferedReader reader;
		ArrayList<String> dataLines = new ArrayList<String>();

		try
		{
			dataLines.clear();

			if (D) Log.d("FILETEST", "name = " + name);
			reader = new BufferedReader(new FileReader(path + name));
			int i = 0;
			// Each line is parsed from index 0, so with several lines the later ones overwrite
			// earlier values. A token that is not an int throws NumberFormatException out of the
			// method, since only file errors are caught.
			while ((line = reader.readLine()) != null)
			{
				dataLines.add(line);
				// parse data
				StringTokenizer stringToken = new StringTokenizer(line, "#");
				i = 0;
				while (stringToken.hasMoreTokens())
				{
					String hzString = stringToken.nextToken();
					if (i < 16)
					{
						tableValues[i] = Integer.parseInt(hzString);
						if (D) Log.d("sensorfile", "table = " + tableValues[i]);
					}
					else
					{
						// Tokens from index 16 on go to thresholds, e.g. token 20 lands in
						// tableThresholds[4].
						tableThresholds[i - 16] = Integer.parseInt(hzString);
						if (D) Log.d("sensorfile", "tableThres = " + tableThresholds[i - 16]);
					}
					i++;
				}
			}
			
			reader.close();
			_fileExists = true;
		}
		catch (FileNotFoundException e)
		{
			// On failure the tables keep what they held before, and the flag tells callers the
			// file was not read.
			_fileExists = false;
			e.printStackTrace();

		}
		catch (IOException e)
		{
			_fileExists = false;
			e.printStackTrace();

		}
	}

	public static int[] GetValues()
	{
		return tableValues;
	}

	public static int[] GetThresholds()
	{
		return tableThresholds;
	}

	public static void SetValues(int[] values)
	{
		// Copies values.length entries, so the input may hold at most 16; a shorter one leaves the
		// tail unchanged.
		for (int i = 0; i < values.length; i++)
		{
			tableValues[i] = values[i];
		}
	}

	public static void SetThresholds(int[] thresholds)
	{
		for (int i = 0; i < thresholds.length; i++)
		{
			tableThresholds[i] = thresholds[i];
		}
	}

	public static void saveFile(String name)
	{
		if (D) Log.d("sensorfile", "savefile called");
		try
		{
			if (D) Log.d("sensorfile", "writing file " + path + name);
			FileWriter writer;
			writer = new FileWriter(path + name);
			for (int i = 0; i < tableValues.length; i++)
			{
				// Every number is followed by '#', including the last, e.g. "12#40#...#".
				// StringTokenizer skips the empty token after the trailing '#', so loadFile reads
				// back just the numbers written.
				writer.append(Integer.toString(tableValues[i]));
				writer.append('#');
				if (D) Log.d("sensorfile", "table = " + tableValues[i]);
			}
			for (int i1 = 0; i1 < tableThresholds.length; i1++)
			{
				writer.append(Integer.toString(tableThresholds[i1]));
				writer.append('#');
				if (D) Log.d("sensorfile", "threshold = " + tableThresholds[i1]);
			}
			writer.flush();
			writer.close();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
