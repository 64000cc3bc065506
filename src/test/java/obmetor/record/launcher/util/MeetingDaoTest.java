/*
 * Inserts three rows into the Record table through MeetingDao and changes single columns by path.
 * It checks that each change lands on its own row and nowhere else, then deletes one row.
 */
package obmetor.record.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import obmetor.record.launcher.base.QuietApplication;
import obmetor.record.launcher.bean.MeetingBean;

/** The Record table on real SQLite: rows keyed by path, kept in insertion order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QuietApplication.class)
public class MeetingDaoTest {

	/**
	 * Gives every row the same fixed time, text and edit flag, with a title built from the path,
	 * and leaves fileid unset. A fileid read back as null therefore shows that no update reached
	 * that row.
	 */
	private static MeetingBean row(String path, String type, String status) {
		MeetingBean b = new MeetingBean();
		b.setPath(path);
		b.setType(type);
		b.setStatus(status);
		b.setTitle("t-" + path);
		b.setTime("20240102030405");
		b.setChinesetext("未转写");
		b.setIsedit("0");
		return b;
	}

	@Test
	public void updatesAndDeletesReachOnlyTheRowWithThatPath() {
		Context context = RuntimeEnvironment.getApplication();
		MeetingDao dao = new MeetingDao(context);
		assertTrue(dao.insert(row("/r/a.pcm", "online", "5")));
		assertTrue(dao.insert(row("/r/b.opus.pcm", "offline", "-1")));
		assertTrue(dao.insert(row("/r/c.pcm", "online", "5")));

		// Each update takes the new value first and the path second.
		dao.updateFileId("42", "/r/b.opus.pcm");
		dao.updateStatus("1", "/r/b.opus.pcm");
		dao.updateIsEdit("20240105060708", "/r/a.pcm");
		// A fresh bean with c's path: updateTitle and updateChineseText pick the row by the bean's
		// path.
		MeetingBean c = row("/r/c.pcm", "online", "5");
		c.setTitle("renamed");
		c.setChinesetext("[{\"txt\":\"你好\"}]");
		dao.updateTitle(c);
		dao.updateChineseText(c);
		// No row has this path, so the call changes nothing and the later reads still see the
		// first statuses.
		dao.updateStatus("2", "/r/none.pcm");

		ArrayList<MeetingBean> rows = dao.queryAll(false);
		assertEquals(3, rows.size());
		assertEquals("/r/a.pcm", rows.get(0).getPath());
		assertEquals("20240105060708", rows.get(0).getIsedit());
		assertNull(rows.get(0).getFileid());
		assertEquals("42", rows.get(1).getFileid());
		assertEquals("1", rows.get(1).getStatus());
		assertEquals("offline", rows.get(1).getType());
		assertEquals("renamed", rows.get(2).getTitle());
		assertEquals("[{\"txt\":\"你好\"}]", rows.get(2).getChinesetext());
		assertEquals("5", rows.get(2).getStatus());

		dao.deleteByPath("/r/a.pcm");
		rows = dao.queryAll(true);
		assertEquals(2, rows.size());
		assertEquals("/r/b.opus.pcm", rows.get(0).getPath());
	}
}
