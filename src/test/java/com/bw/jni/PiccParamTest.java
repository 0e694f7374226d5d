package com.bw.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.IKernel;
import com.bw.jni.entity.PiccAid;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.HexUtil;
import com.tormerix.define.Property;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PiccParamTest {

    @Test
    public void addedAidIsStoredAndGivenToTheKernel() {
        Property.getInstance().init(RuntimeEnvironment.getApplication());
        PiccAid aid = new PiccAid();
        byte[] visa = HexUtil.parseHex("A0000000031010");
        System.arraycopy(visa, 0, aid.AID, 0, visa.length);
        aid.AidLen = (byte) visa.length;
        aid.dDOL[0] = 3;
        System.arraycopy(HexUtil.parseHex("9F3704"), 0, aid.dDOL, 1, 3);
        aid.FloorLimit = 5000;

        assertEquals(0, PiccParam.getInstance().PiccAddAid(aid));
        List<AidKernel> stored = new LoadParam().getAidLoadParam().all();
        assertArrayEquals(visa, stored.get(stored.size() - 1).getM_pAID());

        PiccParam.getInstance().synchronParams();
        BerTlv aids = new BerTlvParser().parse(PiccParam.getInstance().getParams()).find(new BerTag("DF03"));
        assertNotNull(aids);
        assertEquals(stored.size(), new com.bw.jni.entity.AidListKernel().parser(aids.getHexValue()).size());
    }

    /** The kernel parameters are Serializable, as they declare: a loaded one comes back whole. */
    @Test
    public void loadedParametersSerialiseWhole() throws Exception {
        Property.getInstance().init(RuntimeEnvironment.getApplication());
        LoadParam load = new LoadParam();
        for (IKernel param : new IKernel[]{load.getRuPayParameter(), load.getQvsdcParameter()}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(param);
            IKernel copy = (IKernel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertArrayEquals(param.build(), copy.build());
        }
    }

    @Test
    public void defaultKeysAreStoredOnceWhenReadRepeatedly() {
        Property.getInstance().init(RuntimeEnvironment.getApplication());
        RWIniFile.createFile(ILoadParam.CAPK_FILE_PATH_NAME); // no saved keys
        LoadParam param = new LoadParam();
        int defaults = param.getCapkLoadParam().all().size();
        param.getCapkLoadParam();

        assertEquals(1, RWIniFile.getFileData(ILoadParam.CAPK_FILE_PATH_NAME).size());
        assertEquals(defaults, new LoadParam().getCapkLoadParam().all().size());
    }
}
