// Stands in for the app's server: its messaging requests (App.urlString), answered the way
// keepAlive, frmLogin, PerfilActivity, FragChat, Contatos*, ImageViewPager read them.
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.StubServer.Reply;
import server.StubServer.Req;

import static server.StubServer.byId;
import static server.StubServer.obj;

class Messaging {

    private final StubServer s;
    /** Numbers waiting for their confirmation code, with the name and device they came with. */
    private final Map<String, JSONObject> signUps = new HashMap<>();

    Messaging(StubServer s) {
        this.s = s;
    }

    void seedPictures() {
        JSONArray users = s.data.optJSONArray("usuarios");
        for (int i = 0; i < users.length(); i++)
            if (!users.optJSONObject(i).optString("img").isEmpty()) s.picture("media/perfil/" + users.optJSONObject(i).optString("img"));
    }

    Reply answer(Req r) {
        try {
            switch (r.get("x")) {
                case "GTKC": return signUp(r);
                case "GTCC": return confirm(r);
                case "GTSD": return talk(r);
                case "PERF": return r.get("a").equals("2") ? saveProfile(r) : profile(r);
                case "ADCT": return addContact(r);
                case "SINC": return sync(r);
                default: return download(r);
            }
        } catch (JSONException e) {
            return new Reply(obj("st", "error", "e", e.getMessage(), "fc", 0, "il", "", "ct", "", "vs", "", "ce", "", "ac", ""));
        }
    }

    // ---------------------------------------------------------------- sign-up (keepAlive fc 8)

    /** keepAlive reads il, ct, vs and ce on every reply; ct is also kept as App.cnfTorpedo. */
    private static Reply login(String st, String lo, String vs) {
        return new Reply(obj("fc", 8, "st", st, "lo", lo, "il", "", "ct", "GTCC", "vs", vs, "ce", "", "ac", ""));
    }

    private Reply signUp(Req r) throws JSONException {
        String u = r.get("u");
        if (!u.matches("\\d{10,15}")) return login("invalid", "", "");
        String c = String.valueOf(1000 + s.random.nextInt(9000));
        s.codes.put(u, c);
        signUps.put(u, obj("nome", r.get("n"), "aparelho", r.get("p")));
        System.out.println("SMS to " + u + ": code " + c);
        return login("wait", "", "");
    }

    private Reply confirm(Req r) throws JSONException {
        String u = r.get("u");
        JSONObject pending = signUps.get(u);
        if (pending == null || !r.get("c").trim().equals(s.codes.get(u))) return login("deny", "", "");
        signUps.remove(u);
        JSONObject user = s.user(u);
        if (user == null) {
            String name = r.get("n").isEmpty() ? pending.getString("nome") : r.get("n");
            user = obj("numero", u, "nome", name, "status", "", "img", "", "versao", 1, "loja", "", "aparelho", "");
            s.data.getJSONArray("usuarios").put(user);
        }
        user.put("aparelho", r.get("p"));
        return login("ok", user.getString("loja"), user.getString("versao"));
    }

    // ---------------------------------------------------------------- messages (GTSD)

    /**
     * cr lists the server ids the device received (now delivered; answered in ac), pd the ids it
     * sent and waits on (the delivered ones answered in ce). Add stores a message (fc bit 1 with
     * il and is); the oldest message waiting for the caller is handed over (fc bit 2), else bit 4
     * tells of ce/ac news.
     */
    private Reply talk(Req r) throws JSONException {
        String me = r.get("uo");
        JSONObject self = s.user(me);
        if (self == null) return new Reply(obj("fc", 0, "st", "deny", "il", "", "ct", "", "vs", "", "ce", "", "ac", ""));
        JSONArray all = s.data.getJSONArray("mensagens");
        int fc = 0;
        JSONObject o = obj("st", "ok", "il", r.get("il"), "ct", "", "vs", self.getString("versao"));

        StringBuilder ac = new StringBuilder();
        for (String id : r.get("cr").split(",")) {
            JSONObject m = byId(all, id.trim());
            if (m != null && m.getString("ud").equals(me)) {
                m.put("entregue", true);
                ac.append(ac.length() > 0 ? "," : "").append(m.getString("id"));
            }
        }
        if (r.get("fc").equalsIgnoreCase("Add")) {
            String id = s.nextId("mensagens");
            boolean file = !r.get("tp").equalsIgnoreCase("Text") && r.file != null;
            all.put(obj("id", id, "uo", me, "ud", r.get("ud"), "tp", r.get("tp"), "ct", r.get("ct"), "arquivo", file, "entregue", false));
            if (file) s.media.put("media/msg/" + id, r.file);
            o.put("is", id);
            fc |= 1;
        }
        StringBuilder ce = new StringBuilder();
        for (String id : r.get("pd").split(",")) {
            JSONObject m = byId(all, id.trim());
            if (m != null && m.getString("uo").equals(me) && m.getBoolean("entregue"))
                ce.append(ce.length() > 0 ? "," : "").append(m.getString("id"));
        }
        o.put("ce", ce.toString());
        o.put("ac", ac.toString());

        Reply reply = new Reply(o);
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (!m.getString("ud").equals(me) || m.getBoolean("entregue")) continue;
            JSONObject from = s.user(m.getString("uo"));
            o.put("ie", m.getString("id"));
            o.put("uo", m.getString("uo"));
            o.put("nm", from == null ? m.getString("uo") : from.getString("nome"));
            o.put("tp", m.getString("tp"));
            o.put("ct", m.getString("ct"));
            o.put("vs", from == null ? "0" : from.getString("versao"));
            if (m.getBoolean("arquivo")) {
                reply.body = s.media.get("media/msg/" + m.getString("id"));
                reply.type = "audio/mpeg";
            }
            fc |= 2;
            break;
        }
        if ((fc & 2) == 0 && (ce.length() > 0 || ac.length() > 0)) fc |= 4;
        o.put("fc", fc);
        return reply;
    }

    /** DOWN: the file of message i, to its sender or receiver. */
    private Reply download(Req r) throws JSONException {
        JSONObject m = byId(s.data.getJSONArray("mensagens"), r.get("i"));
        String u = r.get("u");
        if (m == null || !m.getBoolean("arquivo") || !(m.getString("uo").equals(u) || m.getString("ud").equals(u)))
            return new Reply(obj("st", "no", "tp", "", "ct", ""));
        Reply reply = new Reply(obj("st", "ok", "tp", m.getString("tp"), "ct", m.getString("ct")));
        reply.body = s.media.get("media/msg/" + m.getString("id"));
        reply.type = "audio/mpeg";
        return reply;
    }

    // ---------------------------------------------------------------- profiles and contacts

    private Reply profile(Req r) throws JSONException {
        JSONObject u = s.user(r.get("o"));
        if (u == null) return new Reply(obj("st", "no", "rsp", "dd", "dd", new JSONObject()));
        JSONArray size = s.data.getJSONObject("tamanhos").getJSONArray("perfil");
        return new Reply(obj("st", "ok", "rsp", "dd", "dd", obj("name", u.getString("nome"), "status", u.getString("status"),
                "img", u.getString("img"), "link", link(u), "imgw", size.getInt(0), "imgh", size.getInt(1),
                "version", u.getString("versao"))));
    }

    private Reply saveProfile(Req r) throws JSONException {
        JSONObject u = s.user(r.get("o"));
        if (u == null) return new Reply(obj("st", "no", "rsp", "no", "e", "Unknown user"));
        u.put("nome", r.get("name"));
        u.put("status", r.get("status"));
        if (r.file != null) {
            String img = StubServer.safeName(r.get("img").isEmpty() ? u.getString("numero") + ".png" : r.get("img"));
            s.media.put("media/perfil/" + img, r.file);
            u.put("img", img);
        }
        u.put("versao", u.getInt("versao") + 1);
        return new Reply(obj("st", "ok", "rsp", "sv"));
    }

    /** ADCT: n is looked up (u comes twice, the user's number and the device's). */
    private Reply addContact(Req r) throws JSONException {
        JSONObject u = s.user(r.get("n").replaceAll("\\D", ""));
        if (u == null) return new Reply(obj("fc", 0x10, "st", "noUser"));
        return new Reply(obj("fc", 0x10, "st", "ok", "l", u.getString("nome"), "n", u.getString("numero"),
                "i", link(u), "v", u.getString("versao"), "s", u.getString("status")));
    }

    /** SINC: c lists the phone's mobile numbers ("n1,n2,"); answers those registered here. */
    private Reply sync(Req r) throws JSONException {
        JSONArray dd = new JSONArray();
        JSONArray users = s.data.getJSONArray("usuarios");
        for (String n : r.get("c").split(",")) {
            String d = n.replaceAll("\\D", "");
            if (d.length() < 8) continue;
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                String num = u.getString("numero");
                // the phone may keep the number without its country or area code
                if (num.endsWith(d) && !num.equals(r.get("o")) && !contains(dd, num))
                    dd.put(obj("User_ID", num, "User_Nome", u.getString("nome"), "User_FileURL", link(u), "User_MsgStatus", u.getString("status")));
            }
        }
        return new Reply(obj("st", "ok", "dd", dd));
    }

    private static boolean contains(JSONArray dd, String num) {
        for (int i = 0; i < dd.length(); i++)
            if (dd.optJSONObject(i).optString("User_ID").equals(num)) return true;
        return false;
    }

    /** The picture link FragChat splits on "/" (index 5 is the file). */
    private String link(JSONObject u) {
        String img = u.optString("img");
        return img.isEmpty() ? "" : s.url() + "media/perfil/" + img;
    }
}
