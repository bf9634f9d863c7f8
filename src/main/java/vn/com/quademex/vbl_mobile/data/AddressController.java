/*
 * Loads the address list shipped as the address.json asset into the Address table once, then
 * answers province, district and town queries by AddressType and ParentId. setup must run before
 * the list methods return anything. The "SETUP:ADDRESS" flag in Preferences stops it from
 * importing again.
 */
package vn.com.quademex.vbl_mobile.data;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.entities.AddressInfo;
import vn.com.welrinix.library.core.JsonUtils;

public class AddressController extends DefaultController{

    public void setup(){
        boolean isSetup = Preferences.getBoolean("SETUP:ADDRESS");
        if(!isSetup){
            try {
                InputStreamReader reader = new InputStreamReader(getContext().getAssets().open("address.json"));

                // The anonymous Reader only forwards read and close to the asset reader, so
                // JsonUtils parses the stream as AddressInfo[].
                AddressInfo[] address = JsonUtils.fromJson(new Reader() {

                    @Override
                    public int read(char[] buffer, int offset, int length) throws IOException {
                        return reader.read(buffer, offset, length);
                    }

                    @Override
                    public void close() throws IOException {
                        reader.close();
                    }
                }, AddressInfo[].class);

                // Existing rows are cleared only when the file yields at least one address, so a
                // null or empty parse keeps the old table.
                if(address != null && address.length > 0){
                    deleteAll(AddressInfo.class);
                    insert(Arrays.asList(address));
                }

                // The flag is set even when the parse gave nothing. Only an IOException leaves it
                // unset, which makes the next call retry.
                Preferences.put("SETUP:ADDRESS", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public List<AddressInfo> listProvince(){
        String sql = "SELECT * FROM Address WHERE AddressType="+AddressInfo.PROVINCE;
        return select(AddressInfo.class, sql);
    }

    public List<AddressInfo> listDistrict(Integer ParentId){
        // A null ParentId turns the filter into "1=1", which lists districts under every parent.
        // For example, ParentId 5 gives "ParentId=5 AND AddressType=" followed by the DISTRICT
        // value.
        String sql = "SELECT * FROM Address WHERE "+(ParentId == null ? "1=1" : "ParentId="+ParentId)+" AND AddressType="+AddressInfo.DISTRICT;
        return select(AddressInfo.class, sql);
    }

    public List<AddressInfo> listTown(Integer ParentId){
        String sql = "SELECT * FROM Address WHERE "+(ParentId == null ? "1=1" : "ParentId="+ParentId)+" AND AddressType="+AddressInfo.TOWN;
        return select(AddressInfo.class, sql);
    }
}
