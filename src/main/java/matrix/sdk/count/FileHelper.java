/*
 * Stores an ID and a key as two CRLF-ended lines in a file named collocation at the root of
 * external storage, and reads the file back as one string. For example, after
 * setUniqueIDToFile("a", "k") the read returns "a\r\nk\r\n".
 */
package matrix.sdk.count;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class FileHelper {
   
    static String getUniqueIDFromFile() {
        String fileName = "collocation";
		String res = "";
		File file = new File(Environment.getExternalStorageDirectory(),
				fileName);
		try {
			InputStream instream = new FileInputStream(file);
			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				try {
					while ((line = buffreader.readLine()) != null) {
						res += line + "\r\n";
					}
				} finally {
					instream.close();
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		// Returns an empty string when the file is missing or unreadable, and partial text if
		// reading stops midway.
		return res;
    }

    static void setUniqueIDToFile(String uniqueID, String signKey) {
        String fileName = "collocation";
		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					fileName);
			// false truncates the file, so each call replaces the previous contents.
			FileOutputStream fos = new FileOutputStream(file, false);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			try {
				bw.write(uniqueID);
				bw.write("\r\n");
				bw.write(signKey);
				bw.write("\r\n");
			} finally {
				bw.close();
			}
		} catch (Exception e) {
			// Errors are only printed, so callers cannot tell whether the write happened.
			e.printStackTrace();
		}
    }

}
