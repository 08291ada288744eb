/*
 * Static file helpers whose names resolve against a base directory chosen by initialize, which
 * must run first because it also stores the Context. If the asset account.cs is absent the base is
 * a folder on external storage named by the app_name_en string, otherwise the app's internal files
 * directory; an update subfolder is created in both cases. Resource reads try update/<name> under
 * the base first when useUpdate is on, then the packaged assets.
 */
package adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AdaResource {
	public static final String UpdateDirectory = "update";
	protected static Context context;
	private static String directory;
	private static boolean onlyShell, useUpdate;

	public static void deleteFile(String name) {
		File file = new File(directory + name);
		file.delete();
	}
	
	public static boolean fileIsExist(String name) {
		File file = new File(directory + name);
		return file.exists();
	}
	
	/**
	 * Returns null when the file cannot be opened.
	 */
	public static InputStream getFileContent(String name) {
		FileInputStream res = null;
		try {
			res = new FileInputStream(directory + name);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return res;
	}
	
	public static String[] getFileList(String name) {
		File file = new File(directory + name);
		return file.list();
	}

	public static long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
        // Block size is widened to long before multiplying so large volumes do not overflow int.
        return (long)stat.getBlockSize() * stat.getAvailableBlocks();
	}
	
	/**
	 * Creates each parent folder of a slash-separated name under baseDir; e.g. "a/b/c.txt" makes
	 * baseDir/a/b and returns baseDir/a/b/c.txt without creating the file itself.
	 */
	private static File getRealFileName(String baseDir, String absFileName) {  
		String[] dirs = absFileName.split("/");  
		File ret = new File(baseDir);  
		if (dirs.length > 1) {  
			for (int i = 0; i < dirs.length - 1; i++) {  
				ret = new File(ret, dirs[i]);  
			}  
		}  
		if (!ret.exists()) {  
			ret.mkdirs();  
		}  
		ret = new File(ret, dirs[dirs.length - 1]);  
		return ret;  
	}  
	
	public static InputStream getResourceContent(String name) {
		if (useUpdate) {
			String afile = AdaResource.UpdateDirectory + "/" + name;
			if (fileIsExist(afile))
				return getFileContent(afile);
		}
		// Falls back to the assets and returns null when the name is found in neither place.
		InputStream res = null;
		try {
			res = context.getAssets().open(name);
		} catch (Exception ex) {
		}
		return res;
	}
	
	public static void initialize(Context c) {
		context = c;
		onlyShell = !resourceIsExist("account.cs");
		if (onlyShell) {
			String appName = c.getString(c.getResources().getIdentifier("app_name_en", "string", c.getPackageName()));
			directory = Environment.getExternalStorageDirectory() + "/" + appName + "/";
			new File(directory).mkdirs();
		} else
			directory = c.getFilesDir().getAbsolutePath() + "/";
		new File(directory + AdaResource.UpdateDirectory).mkdirs();
	}
	
	public static boolean onlyShell() {
		return onlyShell;
	}
	
	public static boolean resourceIsExist(String name) {
		boolean res = false;
		if (useUpdate) {
			res = fileIsExist(AdaResource.UpdateDirectory + "/" + name);
		}
		if (!res) {
			try {
				// Existence is tested by opening and closing the asset.
				InputStream is = context.getAssets().open(name);
				is.close();
				res = true;
			} catch (Exception ex) {
			}
		}
		return res;
	}
	
	public static void setFileContent(String name, byte[] buffer, boolean append) {
		// try-with-resources closes the stream; failures are printed, not thrown.
		try (OutputStream os = new FileOutputStream(directory + name, append)) {
			os.write(buffer);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	public static void unzipFile(String zipFileName, String outputDirectory, boolean replace) throws Exception {
		File file = new File(directory + zipFileName);
		if (!file.exists())
			throw new RuntimeException("Cann't found file " + zipFileName);  
		File decompressDir = new File(directory + outputDirectory);  
		if (!decompressDir.exists())  
			decompressDir.mkdir();  
		if (!decompressDir.isDirectory() || !decompressDir.canWrite())  
			throw new RuntimeException("Invalid directory " + outputDirectory);
		// The trailing separator stops a sibling such as out2 from passing the prefix test for
		// out.
		String basePath = decompressDir.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(file);
		Enumeration<?> entries = zipFile.entries();
		ZipEntry entry = null;
		byte[] buffer = new byte[1024];  
		int count;
		while(entries.hasMoreElements()) {
			entry = (ZipEntry)entries.nextElement();
			if (entry.isDirectory())  
				continue;  
			// Entries whose canonical path falls outside the output directory, such as names with
			// "../", are skipped.
			if (!new File(decompressDir, entry.getName()).getCanonicalPath().startsWith(basePath))
				continue;
			File targetFile = getRealFileName(decompressDir.getAbsolutePath(), entry.getName());  
			// With replace false an existing file is left as it is.
			if (replace ||!targetFile.exists()) {  
				OutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));  
				InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));  
				while ((count = is.read(buffer, 0, 1024)) != -1)  
					os.write(buffer, 0, count);  
				is.close();
				os.close();
			}  
		}
		zipFile.close();
	}

	public static void useUpdate(boolean update) {
		useUpdate = update;
	}
}
