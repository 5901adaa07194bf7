/*
 * Checks Cmd36Bean's byte parsing and ConnectedMacBean.RssiBean's string parsing, including their
 * handling of short, null and malformed input.
 */
package com.torrorix.pkekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrorix.pkekey.page.keybox.bean.Cmd36Bean;
import com.torrorix.pkekey.page.keybox.bean.ConnectedMacBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The reply parsers of 0x36 and of the connected-phones report. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void cmd36ReadsUnsignedBytesAndRefusesShortBuffers() {
        // An 11-byte buffer gives null, so at least 12 bytes are required.
        assertNull(Cmd36Bean.parse(new byte[11]));
        byte[] reply = {0x36, 0, 1, (byte) 0xC8, 60, 63, 24, 10, 12, 0x00, 0x1C, 0x5C};
        Cmd36Bean bean = Cmd36Bean.parse(reply);
        assertTrue(bean.isUploadRssi());
        // Byte 0xC8 reads as 200, which shows it is taken unsigned, not as -56.
        assertEquals(200, bean.getDisconnectSafeRssi());
        assertEquals(24, bean.getZaSupplyDelay());
        // The last two bytes are read high byte first: 0x1C * 256 + 0x5C = 7168 + 92 = 7260.
        assertEquals(7260, bean.getRunTime());
        reply[2] = 2;
        assertFalse(Cmd36Bean.parse(reply).isUploadRssi());
    }

    @Test
    public void rssiReportSkipsEmptyEntriesAndKeepsMalformedOnes() {
        assertTrue(ConnectedMacBean.RssiBean.parse(null).isEmpty());
        assertTrue(ConnectedMacBean.RssiBean.parse("xx").isEmpty());
        // "xx" is skipped as a prefix, and the empty entry between the commas is dropped.
        // "3:40501" gives index 3, open 40, close 50, and a final 1 for the password flag.
        // "12:4050" keeps index 12 but has no open value. "bad" is kept with a null index.
        List<ConnectedMacBean.RssiBean> beans = ConnectedMacBean.RssiBean.parse("xx3:40501,,12:4050,bad");
        assertEquals(3, beans.size());
        assertEquals("3", beans.get(0).getIndex());
        assertEquals("40", beans.get(0).getOpenRssi());
        assertEquals("50", beans.get(0).getCloseRssi());
        assertTrue(beans.get(0).isHasSetPwd());
        assertEquals("12", beans.get(1).getIndex());
        assertNull(beans.get(1).getOpenRssi());
        assertNull(beans.get(2).getIndex());
    }
}
