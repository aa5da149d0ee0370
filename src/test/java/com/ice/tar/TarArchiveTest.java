package com.ice.tar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.io.FileUtils;

public class TarArchiveTest {

	private final InputBlocker notCancelled = new InputBlocker() {
		public boolean wasCancelled() { return false; }
		public void blockInputWithCancel(String text) {}
		public void blockInput(String text, long inputBlockDelay) {}
		public void updateBlockMessage(String message) {}
		public void unblockInput() {}
	};

	@Test
	public void listsEntriesAndExtractsReturningTopLevelFiles(@TempDir Path tmp) throws Exception {
		File tarFile = tmp.resolve("t.tar.gz").toFile();
		TarOutputStream tos = FileUtils.getInstance().getTarOutputStream(tarFile);
		tos.putNextEntry(new TarEntry("dir/"));
		tos.closeEntry();
		putFile(tos, "dir/sub/a.txt", "aaa");
		putFile(tos, "top.txt", "top");
		tos.close();

		final List<String> listed = new ArrayList<String>();
		InputStream in = FileUtils.getInstance().getTarInputStream(tarFile);
		try {
			TarArchive ta = new TarArchive(in);
			ta.setTarProgressDisplay(mess -> listed.add(mess));
			ta.listContents(notCancelled);
		} finally {
			in.close();
		}
		assertEquals(Arrays.asList("dir/", "dir/sub/a.txt", "top.txt"), listed);

		File dest = Files.createDirectory(tmp.resolve("out")).toFile();
		in = FileUtils.getInstance().getTarInputStream(tarFile);
		try {
			TarArchive ta = new TarArchive(in);
			ta.setKeepOldFiles(false);
			List<File> top = ta.extractContents(dest, notCancelled, TarArchive.ListMode.topLevelOnly);
			ta.closeArchive();
			assertEquals(Arrays.asList(new File(dest, "dir"), new File(dest, "top.txt")), top);
		} finally {
			in.close();
		}
		assertEquals("aaa", Files.readString(dest.toPath().resolve("dir/sub/a.txt")));
		assertEquals("top", Files.readString(dest.toPath().resolve("top.txt")));
	}

	private static void putFile(TarOutputStream tos, String name, String content) throws Exception {
		byte[] b = content.getBytes(StandardCharsets.UTF_8);
		TarEntry te = new TarEntry(name);
		te.setSize(b.length);
		tos.putNextEntry(te);
		tos.write(b);
		tos.closeEntry();
	}
}
