package store;

import com.torrorix.pkekey.sqlite.litepalsupport.model.BoxKey;

import org.litepal.LitePal;

import java.util.List;

/** The local records of the remote keys learned by each box. */
public class BoxKeyStore {

    public List<BoxKey> findByBoxId(String boxId) {
        return LitePal.where("boxId = ?", boxId).find(BoxKey.class);
    }

    public void save(BoxKey key) {
        key.save();
    }

    public void delete(BoxKey key) {
        key.delete();
    }
}
