package uk.co.braleria.commander.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.commander.treeplugin.file.DeleteFailedException;

public class FileUtils {

	public static final Logger log = Logger.getLogger(FileUtils.class.getName());

	private static FileUtils instance;

	public static FileUtils getInstance(){
		if( instance == null)
			instance = new FileUtils();
		return instance;
	}

	/** delete a file, deleting the contents of directories first,
	* and return a list holding the deleted file.
	*/
	public List<File> deleteRecursive( File f) throws DeleteFailedException {
		List<File> deleted = new ArrayList<File>();

		// recurse into dir
		if(f.isDirectory()){
			log.fine("delete dir=" + f + ", recursing to children");
			File[] kids = f.listFiles();
			for( File k : kids){
				log.fine("delete child=" + k);
				deleteRecursive(k);
			}
		}

		if( f.delete()){
			deleted.add(f);
			return deleted;
		} else{
			throw new DeleteFailedException( deleted, f);
		}
	}

	/** copy the file to the given destination */
	public void copyTo( File sourceFile, File destFile) throws IOException {

		log.fine("copyfile src=" + sourceFile + " dest=" + destFile);

		FileChannel srcChannel = new FileInputStream( sourceFile).getChannel();
		FileChannel dstChannel = new FileOutputStream( destFile).getChannel();

		// returns the number actually transferred, could this be < the source size?
		// then what to do?
		dstChannel.transferFrom(
			srcChannel, 0, srcChannel.size());

		srcChannel.close();
		dstChannel.close();
	}

}
