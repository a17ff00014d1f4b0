/*
 * Extracts a zip archive into a folder and then removes the archive. unzip first deletes any
 * earlier extraction named after the archive, using stripExtension and DeleteRecursive. It then
 * streams each entry to disk under the target folder. An IOException is printed and ends the
 * extraction early.
 */
package net.ixbedor.android.fileHandlers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipClass
{
	static boolean D = false;

	public static void unzip(String location, String filePath)
	{
		int size;
		byte[] buffer = new byte[2048];

		File zipFile = new File(filePath);

		// location is joined without a separator, so it must end with one: "/sdcard/maps/" and
		// "city.zip" give "/sdcard/maps/city".
		String folderToDeletePath = location + stripExtension(zipFile.getName());
		File folderToDelete = new File(folderToDeletePath);
		if (D) Log.d("FTPSERVER", "Deleting " + folderToDeletePath);
		DeleteRecursive(new File(folderToDeletePath));
		if (D) Log.d("FTPSERVER", "Unzipping " + filePath + " file to " + location);

		File f = new File(location);

		if (!f.exists())
		{
			f.mkdirs();
		}

		try
		{
			String fullPath = location;
			// The trailing separator keeps a sibling such as "/data/out2" from matching the prefix
			// of "/data/out".
			String canonicalLocation = new File(location).getCanonicalPath() + File.separator;
			FileInputStream fin = new FileInputStream(filePath);
			@SuppressWarnings("resource")
			ZipInputStream zin = new ZipInputStream(fin);

			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null)
			{
				String path = fullPath + File.separator + ze.getName();
				File unzipFile = new File(path);
				if (D) Log.d("FTPSERVER", "Unzip file " + ze.getName() + " to " + unzipFile.getAbsolutePath());

				// Skip entries that would end up outside the target folder
				if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation))
				{
					zin.closeEntry();
					continue;
				}

				if (ze.isDirectory())
				{
					File dir = new File(unzipFile.getAbsolutePath());

					if (!dir.exists())
						dir.mkdirs();
				}
				else
				{
					// an archive may hold no entries for the folders of its files
					unzipFile.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(unzipFile);

					// Copies the current entry in 2048-byte chunks; read returns -1 at the end of
					// the entry.
					while ((size = zin.read(buffer)) > 0)
					{
						fout.write(buffer, 0, size);
					}

					fout.close();
				}

				zin.closeEntry();
			}

			zin.closeEntry();
			zin.close();
			fin.close();
			// Reached only when every entry was read without an IOException, so a failed
			// extraction leaves the archive in place.
			zipFile.delete();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For example, "data.tar.gz" gives "data.tar", while "notes" and ".hidden" come back
	 * unchanged.
	 */
	public static String stripExtension(String str)
	{
		// Handle null case specially.

		if (str == null)
			return null;

		// Get position of last '.'.

		int pos = str.lastIndexOf(".");

		// Cut the string at the last '.', unless there is none or it is the first character.

		if (pos > 0)
		{
			str = str.substring(0, str.lastIndexOf("."));
		}

		return str;
	}

	/**
	 * Deletes depth first, because a directory can only be removed once it is empty. A path that
	 * does not exist is neither a directory nor deletable, so the call does nothing.
	 */
	public static void DeleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}
}
