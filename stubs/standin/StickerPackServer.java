// Stand-in for the sticker pack server (no such host is named in the app; StickerSyncAdapter's
// PACKS_URL points at sticker.example): run with HostServer.start(80, server). It lists the packs the
// test puts in as {"packs": [...]} with the stickerpacks columns, and builds each pack's zip (flat
// <sticker id>.png entries) and preview image from the pack's own images on every request.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StickerPackServer implements HostServer.Handler {
    private static final String ROOT = "/solcalendar/stickers/";

    public static final class Pack {
        public final String id;
        public final String name;
        /** Sticker id to PNG bytes. */
        public final Map<String, byte[]> stickers = new LinkedHashMap<String, byte[]>();
        /** Other columns of the list entry (type, zip_updated, new, event, event_code, ...). */
        public final Map<String, Object> columns = new LinkedHashMap<String, Object>();

        Pack(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, Pack> packs = new LinkedHashMap<String, Pack>();

    public synchronized Pack put(String id, String name) {
        Pack pack = new Pack(id, name);
        packs.put(id, pack);
        return pack;
    }

    public synchronized void remove(String id) {
        packs.remove(id);
    }

    @Override
    public synchronized HostServer.Reply handle(HostServer.Request request) throws IOException {
        if (!"GET".equals(request.method) || !request.path.startsWith(ROOT)) {
            return new HostServer.Reply(404, "not found");
        }
        String rest = request.path.substring(ROOT.length());
        if (rest.equals("packs.json")) {
            return new HostServer.Reply(200, list("http://" + request.host + ROOT))
                    .header("Content-Type", "application/json");
        }
        int slash = rest.indexOf('/');
        Pack pack = slash < 0 ? null : packs.get(rest.substring(0, slash));
        if (pack == null || pack.stickers.isEmpty()) {
            return new HostServer.Reply(404, "no pack");
        }
        String file = rest.substring(slash + 1);
        if (file.equals("stickers.zip")) {
            return new HostServer.Reply(200, zip(pack)).header("Content-Type", "application/zip");
        }
        if (file.equals("preview.png")) {
            return new HostServer.Reply(200, pack.stickers.values().iterator().next()).header("Content-Type", "image/png");
        }
        return new HostServer.Reply(404, "no file");
    }

    private String list(String base) {
        JSONArray list = new JSONArray();
        try {
            for (Pack pack : packs.values()) {
                JSONObject entry = new JSONObject(pack.columns);
                entry.put("pack_id", pack.id);
                entry.put("name", pack.name);
                entry.put("url_prefix", base + pack.id + "/");
                entry.put("preview_image", "preview.png");
                entry.put("zip", "stickers.zip");
                list.put(entry);
            }
            return new JSONObject().put("packs", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(Pack pack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> sticker : pack.stickers.entrySet()) {
                zip.putNextEntry(new ZipEntry(sticker.getKey() + ".png"));
                zip.write(sticker.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
