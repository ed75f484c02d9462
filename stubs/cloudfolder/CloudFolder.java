package cloudfolder;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the Google Drive and Dropbox services (sign-in cloud services that can't be had
 * here): an account's shared folder is a directory on this machine,
 * ROOT/service/account/, where ROOT is named by the system property "cloudfolder.root" (default:
 * the "cloudfolder" directory under java.io.tmpdir). Files in it are plain text; a person looks at
 * or edits them there, and every station pointed at the same account shares them.
 */
public class CloudFolder {
	public final static String ROOT_PROPERTY = "cloudfolder.root";

	private final File mDir;

	public CloudFolder(String service, String account) {
		String root = System.getProperty(ROOT_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "cloudfolder").getPath());
		mDir = new File(new File(root, service), account.replaceAll("[^A-Za-z0-9@._-]", "_"));
	}

	/** The file's text, or null when the folder has no such file. */
	public String read(String name) throws IOException {
		File f = new File(mDir, name);
		return f.exists() ? FileUtils.readFileToString(f, "UTF-8") : null;
	}

	public void write(String name, String text) throws IOException {
		FileUtils.writeStringToFile(new File(mDir, name), text, "UTF-8");
	}

	/** Puts a copy of the file in the folder. */
	public void put(String name, File src) throws IOException {
		FileUtils.copyFile(src, new File(mDir, name));
	}

	public boolean delete(String name) {
		return new File(mDir, name).delete();
	}
}
