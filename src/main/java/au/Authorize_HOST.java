/*
 * Fetches the first comma-separated URL in the given list and turns its text reply into the codes
 * that Authorize.checkAuthorization interprets: 2 for success, 10 for refusal and 21 for a failed
 * fetch.
 */
package au;

import unnamed.GameMain;

public class Authorize_HOST
{
    public static int checkHostResponse(int type, String url)
    {
        int response = 0x15;
        String tempUrl = GameMain.split(url, ',')[0];
        String mobileAuth = Authorize.fetchText(tempUrl, 0, 0);
        if(mobileAuth == null)
        {
            return response;
        }
        // Type 0 looks only at the first character of the reply. Type 1 treats the reply as a
        // second URL and reads the single digit after "retcode=" from that page: 0 maps to 10, 1
        // maps to 2, and a missing marker or any other digit leaves 21.
        switch(type)
        {
            case 0:
            {
                if(mobileAuth.charAt(0) == '0')
                {
                    response = 2;
                }
                else
                {
                    response = 0xa;
                }
                break;
            }
            case 1:
            {
                String sRetCode;
                mobileAuth = Authorize.fetchText(mobileAuth, 0, 0);
                if((mobileAuth != null)&&(mobileAuth.indexOf("retcode=") != -1))
                {
                    sRetCode = (mobileAuth.substring(mobileAuth.indexOf("retcode=")+8, mobileAuth.indexOf("retcode=")+9));
                }
                else
                {
                    sRetCode = "9";
                }
                switch(Integer.parseInt(sRetCode))
                {
                    case 0:
                    {
                        response = 0xa;
                        break;
                    }
                    case 1:
                    {
                        response = 0x2;
                        break;
                    }
                }
            }
        }
        return response;
    }
}
