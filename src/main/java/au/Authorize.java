/*
 * Reads six authorization settings, either from application properties or from a bundled "fi"
 * resource, and decides whether play may continue. getValue, getStatus and checkAuthorization all
 * load the settings into the shared aValues array on first use. When SaveStore reports expiry,
 * checkAuthorization runs an optional network check through Authorize_HOST and records the outcome
 * with SaveStore.touch. fetchBytes and fetchText are the HTTP helpers that check relies on.
 */
package au;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import unnamed.GameMain;
import unnamed.SaveStore;

public class Authorize
{
    /**
     * Slots 0 to 5 hold sid, auth-mode, auth-value, opid, surl and cost. The array is null until
     * loadProperties succeeds and is reset to null whenever a load fails.
     */
    public static String[] aValues;
    /**
     * Result code of the last checkAuthorization run. It is 20 unless the network check replaces
     * it.
     */
    public static int type;

    /**
     * Returns null both when loading fails and when index is outside 0..5, so callers cannot tell
     * those two cases apart.
     */
    public static final String getValue(int index)
    {
        if(aValues == null)
        {
            if (!loadProperties())
            {
                return null;
            }
        }
        if((index < 0) || (index >= aValues.length))
        {
            return null;
        }
        return aValues[index];
    }

    /**
     * Maps the sid slot to a code: missing or unloadable gives 0, "-1" gives 1, "0" gives 2, and
     * any other value gives 3.
     */
    public static final int getStatus()
    {
        String tempValue = getValue(0);
        if (tempValue == null)
        {
            return 0;
        }
        if (tempValue.equals("-1"))
        {
            return 1;
        }
        if (tempValue.equals("0"))
        {
            return 2;
        }
        return 3;
    }

    /**
     * Returns true after filling aValues. On any Throwable aValues is cleared, so the next caller
     * retries the load.
     */
    public static final boolean loadProperties()
    {
        try
        {
            aValues = new String[6];
            aValues[0] = GameMain.midlet.getAppProperty("sid");
            if (aValues[0] == null)
            {
                // no application properties: read the values from the "fi" resource
                DataInputStream di = null;
                try
                {
                    // Only one read of at most 1024 bytes is made, so a longer resource is cut
                    // off. An empty resource makes read return -1, and the String constructor then
                    // throws, which lands in the catch.
                    byte[] tempBuff = new byte[1024];
                    di = SaveStore.openResource("fi");
                    String stempBuff = new String(tempBuff, 0, di.read(tempBuff));
                    String[] aTempValues = GameMain.split(stempBuff, ';');
                    for (int i = 0; i < aTempValues.length; i++)
                    {
                        // Keeps the text after the first '=', so "sid=5;auth-mode=HOST" yields "5"
                        // and "HOST" in slots 0 and 1. An entry without '=' is kept whole, since
                        // indexOf gives -1 and the start becomes 0. More than six entries overflow
                        // the array and make the load fail, while fewer leave the later slots
                        // null.
                        aValues[i] = aTempValues[i].substring(aTempValues[i].indexOf("=") + 1, aTempValues[i].length());
                    }
                    return true;
                }
                catch (Exception e)
                {
                    // Clears the partly filled array so getValue does not serve half-loaded
                    // values.
                    aValues = null;
                    return false;
                }
                finally
                {
                    if(di != null)
                    {
                        try
                        {
                            di.close();
                        }
                        catch(Exception e) {}
                    }
                }
            }
            aValues[1] = GameMain.midlet.getAppProperty("auth-mode");
            aValues[2] = GameMain.midlet.getAppProperty("auth-value");
            aValues[3] = GameMain.midlet.getAppProperty("opid");
            aValues[4] = GameMain.midlet.getAppProperty("surl");
            aValues[5] = GameMain.midlet.getAppProperty("cost");
            return true;
        }
        catch (Throwable e)
        {
            aValues = null;
            return false;
        }
    }

    /**
     * Returns -1 if the settings cannot be loaded, 5 for sid "-1", 0 for sid "0", and 1 when not
     * expired. Otherwise it returns the code from the network check.
     */
    public static final int checkAuthorization() throws Exception
    {
        if(aValues == null)
        {
            if (!loadProperties())
            {
                return -1;
            }
        }
        if (aValues[0].equals("-1"))
        {
            return 5;
        }
        if (aValues[0].equals("0"))
        {
            return 0;
        }
        // The check runs only when SaveStore reports expiry for 31. Otherwise the store is touched
        // with false and 1 is returned.
        if (SaveStore.isExpired(31))
        {
            GameMain.showMessage("請按下確認鍵(功能鍵), 開始驗證您的會員身份.( 若進行網路連線檢驗, 可能需時10~20秒, 請耐心等候 )");
            try
            {
                // Default code 20 stays when auth-mode is not "HOST" or when the check throws.
                // Code 20 matches no message case and lies outside 0..9, so it is returned without
                // extending play.
                type = 0x14;
                if (aValues[1].equals("HOST"))
                {
                    new Authorize_HOST();
                    // Always requests check type 0, which yields 2 on success, 10 on a refusal and
                    // 21 when the fetch fails.
                    type = Authorize_HOST.checkHostResponse(0, aValues[2]);
                }
                switch (type)
                {
                    case 21:
                    {
                        GameMain.showMessage("連線異常, 請確認已啟動網路連結功能, 或請稍後再試, 謝謝!");
                        break;
                    }
                    case 10:
                    {
                        GameMain.showMessage("抱歉! 您必須先申請或續訂本服務才能進入遊戲.");
                        break;
                    }
                    case 22:
                    case 23:
                    {
                        GameMain.showMessage("序號認證失敗!!");
                        break;
                    }
                    case 12:
                    {
                        GameMain.showMessage("抱歉!!您輸入的序號錯誤已達三次!!");
                    }
                }
            }
            catch (Exception e1)
            {
                type = 0x14;
            }
            // Any code from 0 to 9, such as 2 from a successful host check, counts as success: the
            // store is touched with true and an extension message is shown.
            if((type <= 9)&&(type >= 0))
            {
                SaveStore.touch(true);
                GameMain.showMessage("謝謝您繼續使用本服務, 遊樂時間已自動延長一個月.");
            }
            return type;
        }
        SaveStore.touch(false);
        return 1;
    }

    /**
     * Performs one HTTP request and returns the body, or null on any exception or on a status
     * other than 200. Type 0 sends a GET to the whole address. Any other type POSTs the part after
     * the first '?' to the part before it, so an address without '?' fails and yields null.
     */
    public static byte[] fetchBytes(String address, int type)
    {
        HttpConnection httpConnection = null;
        OutputStream outputStream = null;
        DataInputStream dis = null;
        try
        {
            if(type == 0)
            {
                httpConnection = (HttpConnection) Connector.open(address);
                httpConnection.setRequestMethod(HttpConnection.GET);
            }
            else
            {
                httpConnection = (HttpConnection) Connector.open(address.substring(0, address.indexOf("?")));
                httpConnection.setRequestMethod(HttpConnection.POST);
                outputStream = ((OutputConnection)httpConnection).openOutputStream();
                outputStream.write(address.substring(address.indexOf("?")+1).getBytes());
                outputStream.flush();
            }
            int iResponseCode = httpConnection.getResponseCode();
            if(iResponseCode != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP response code: " + iResponseCode);
            }
            dis = ((InputConnection)httpConnection).openDataInputStream();
            byte[] data = new byte[2048];
            int offset = 0;
            int iCount;
            // Reads one byte per call until the end of the stream or until 2048 bytes are stored.
            // A longer body is truncated at 2048 bytes.
            while ((iCount = dis.read(data, offset, 1)) > 0)
            {
                if((offset += iCount) == data.length)
                {
                    break;
                }
            }
            // Copies only the filled part so the caller sees the real length; for example, 17
            // bytes read gives a 17-byte array.
            byte[] temp = new byte[offset];
            System.arraycopy(data, 0, temp, 0, offset);
            return temp;
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            // Closes the streams before the connection, and ignores close failures so one failure
            // cannot stop the other closes.
            if(dis != null)
            {
                try
                {
                    dis.close();
                }
                catch(Exception e) {}
            }
            if(outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch(Exception e) {}
            }
            if(httpConnection != null)
            {
                try
                {
                    httpConnection.close();
                }
                catch(Exception e) {}
            }
        }
    }

    /**
     * Decodes the body from fetchBytes: encoding 0 uses the platform default, 1 UTF-8, 2 BIG5, 3
     * ISO8859_1, and any other value the charset named by the microedition.encoding property.
     * Returns null when the fetch failed and "-1" when decoding throws, such as for an unsupported
     * charset.
     */
    public static String fetchText(String address, int type, int encoding)
    {
        String data = null;
        byte[] temp = null;
        if((temp = fetchBytes(address, type)) != null)
        {
            int length = temp.length;
            try
            {
                switch(encoding)
                {
                    case 0: data = new String(temp, 0, length);                                 break;
                    case 1: data = new String(temp, 0, length, "UTF-8");                        break;
                    case 2: data = new String(temp, 0, length, "BIG5");                         break;
                    case 3: data = new String(temp, 0, length, "ISO8859_1");                    break;
                    default:data = new String(temp, 0, length, System.getProperty("microedition.encoding")); break;
                }
            }
            catch(Exception e)
            {
                data = "-1";
            }
        }
        return data;
    }
}
