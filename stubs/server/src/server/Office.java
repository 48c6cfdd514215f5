// Stands in for the app's server: its back-office and publicity requests (App.urlBackoffice),
// answered the way the back-office, campaign, place, object, store and search screens read them.
package server;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.StubServer.Reply;
import server.StubServer.Req;

import static server.StubServer.arr;
import static server.StubServer.byId;
import static server.StubServer.obj;

class Office {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);

    private final StubServer s;
    /** The store each device last worked on (a new campaign names no store). */
    private final Map<String, String> deviceStore = new HashMap<>();
    /** The next announcement for each device. */
    private final Map<String, Integer> announced = new HashMap<>();
    /** Contracts shown the adverts (VANC VV) and not yet confirmed (VS). */
    private final Set<String> viewing = new HashSet<>();

    Office(StubServer s) {
        this.s = s;
    }

    void seedPictures() {
        JSONArray trade = s.data.optJSONArray("lojasVenda");
        for (int i = 0; i < trade.length(); i++) {
            s.picture("media/store/" + trade.optJSONObject(i).optString("icon"));
            JSONArray items = trade.optJSONObject(i).optJSONArray("itens");
            for (int j = 0; j < items.length(); j++) s.picture("media/item/" + items.optJSONObject(j).optString("imagem"));
        }
        JSONArray cats = s.data.optJSONArray("categorias");
        for (int i = 0; i < cats.length(); i++) s.picture("img/cat/" + cats.optJSONObject(i).optString("icon"));
        JSONArray ads = s.data.optJSONObject("anuncios").optJSONArray("itens");
        for (int i = 0; i < ads.length(); i++) s.picture("media/anuncio/" + ads.optString(i));
        JSONArray news = s.data.optJSONObject("avisos").optJSONArray("itens");
        for (int i = 0; i < news.length(); i++) s.picture("img/anu/" + news.optJSONObject(i).optString("im"));
        JSONArray stores = s.data.optJSONArray("lojas");
        for (int i = 0; i < stores.length(); i++) {
            JSONArray camps = stores.optJSONObject(i).optJSONArray("campanhas");
            for (int j = 0; j < camps.length(); j++) {
                JSONArray places = camps.optJSONObject(j).optJSONArray("places");
                for (int k = 0; k < places.length(); k++) {
                    JSONArray objs = places.optJSONObject(k).optJSONArray("objetos");
                    for (int l = 0; l < objs.length(); l++)
                        if (!objs.optJSONObject(l).optString("img").isEmpty()) s.picture("media/trade/" + objs.optJSONObject(l).optString("img"));
                }
            }
        }
    }

    Reply answer(Req r) {
        try {
            switch (r.get("x")) {
                case "LOGIN": return login(r);
                case "DDEB": return r.get("a").equals("GA") ? statement(r) : balances(r);
                case "DDCT": return contractFields(r);
                case "VANC": return adverts(r);
                case "VEND": return vend(r);
                case "CAMP": return campaign(r);
                case "PLAC": return places(r);
                case "OBJT": return objects(r);
                case "LOJA": return loja(r);
                case "CANU": return announcement(r);
                default: return new Reply(obj("st", "error", "e", "Unknown request"));
            }
        } catch (JSONException e) {
            return new Reply(obj("st", "error", "e", e.getMessage()));
        }
    }

    private static Reply empty() {
        return new Reply(obj("st", "empty"));
    }

    // ---------------------------------------------------------------- back office

    /** FragBackLogin reads st, e, m, then c, pn, l, pi, pt: a refusal stops after m, so it keeps
     *  App.Contrato_ID. */
    private Reply login(Req r) throws JSONException {
        JSONObject c = contractByLogin(r.get("l"));
        if (c == null || c.getString("senha").isEmpty() || !c.getString("senha").equals(r.get("s")))
            return new Reply(obj("st", "deny", "e", "noLogin", "m", "Wrong login or password"));
        if (!c.getBoolean("ativo"))
            return new Reply(obj("st", "deny", "e", "noPermissao", "m", "This contract has no access to the back office"));
        return new Reply(obj("st", "ok", "e", "", "m", "Welcome, " + c.getString("nome"), "c", c.getString("id"),
                "pn", c.getString("nome"), "l", c.getString("login"), "pi", c.getString("pais"), "pt", country(c.getString("pais"))));
    }

    /** DDEB GB: [balance, description, account] for each account of contract p. */
    private Reply balances(Req r) throws JSONException {
        JSONObject c = byId(s.data.getJSONArray("contratos"), r.get("p"));
        if (c == null) return empty();
        JSONArray dd = new JSONArray();
        JSONArray accounts = c.getJSONArray("contas");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            dd.put(arr(balance(a.getJSONArray("lanc")).toPlainString(), a.getString("descricao"), a.getString("id")));
        }
        return new Reply(obj("st", "ok", "dd", dd));
    }

    /** DDEB GA: the entries of account c with the running balance. */
    private Reply statement(Req r) throws JSONException {
        JSONObject c = byId(s.data.getJSONArray("contratos"), r.get("p"));
        JSONObject a = c == null ? null : byId(c.getJSONArray("contas"), r.get("c"));
        if (a == null) return empty();
        return new Reply(obj("st", "ok", "d", a.getString("descricao"), "dd", entries(a.getJSONArray("lanc"))));
    }

    private Reply contractFields(Req r) throws JSONException {
        JSONObject c = byId(s.data.getJSONArray("contratos"), r.get("p"));
        if (c == null) return empty();
        JSONArray dd = arr(arr("Contract", c.getString("id")), arr("Login", c.getString("login")), arr("Name", c.getString("nome")),
                arr("Document", c.getString("doc")), arr("E-mail", c.getString("email")), arr("Country", country(c.getString("pais"))),
                arr("Sponsor", c.getString("patrocinador")));
        JSONArray more = c.getJSONArray("campos");
        for (int i = 0; i < more.length(); i++) dd.put(more.get(i));
        return new Reply(obj("st", "ok", "dd", dd));
    }

    /** VANC VV shows the adverts; VS confirms a viewing shown before and credits the earnings account. */
    private Reply adverts(Req r) throws JSONException {
        JSONObject c = byId(s.data.getJSONArray("contratos"), r.get("p"));
        if (c == null) return empty();
        JSONObject ads = s.data.getJSONObject("anuncios");
        if (r.get("a").equals("VV")) {
            viewing.add(c.getString("id"));
            JSONArray dd = new JSONArray();
            JSONArray files = ads.getJSONArray("itens");
            for (int i = 0; i < files.length(); i++)
                dd.put(arr(files.getString(i), s.url() + "media/anuncio/" + files.getString(i)));
            return new Reply(obj("st", "ok", "m", "s", "v", "s", "tm", ads.getInt("tm"), "bt", ads.getString("bt"), "a", ads.getString("aviso"), "dd", dd));
        }
        String notice = "No viewing to confirm";
        if (viewing.remove(c.getString("id"))) {
            JSONArray accounts = c.getJSONArray("contas");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                if (!a.optBoolean("ganhos")) continue;
                a.getJSONArray("lanc").put(arr("Advert viewing", ads.getString("valor"), LocalDate.now().toString()));
                notice = "Viewing confirmed: " + ads.getString("valor") + " credited to " + a.getString("descricao")
                        + " (balance " + balance(a.getJSONArray("lanc")).toPlainString() + ")";
            }
        }
        return new Reply(obj("st", "ok", "m", "n", "v", "n", "tm", ads.getInt("tm"), "bt", ads.getString("bt"), "a", notice, "dd", new JSONArray()));
    }

    private Reply vend(Req r) throws JSONException {
        JSONArray contracts = s.data.getJSONArray("contratos");
        switch (r.get("a")) {
            case "0": {                                   // partners sponsored by contract idp
                JSONObject c = byId(contracts, r.get("idp"));
                JSONArray dd = new JSONArray();
                for (int i = 0; c != null && i < contracts.length(); i++) {
                    JSONObject p = contracts.getJSONObject(i);
                    if (p.getString("patrocinador").equalsIgnoreCase(c.getString("login"))) dd.put(arr(p.getString("id"), p.getString("nome")));
                }
                return new Reply(obj("st", "ok", "dd", dd));
            }
            case "1": {
                JSONObject p = byId(contracts, r.get("idp"));
                if (p == null) return empty();
                return new Reply(obj("st", "ok", "rsp", "dd", "dd", obj("idPais", p.getString("pais"), "paisNome", country(p.getString("pais")),
                        "patrocinador", p.getString("patrocinador"), "login", p.getString("login"), "nome", p.getString("nome"),
                        "docOficial", p.getString("doc"), "email", p.getString("email"), "origemCadastro", p.getString("origem"))));
            }
            case "2": return savePartner(r, contracts);
            case "3": return new Reply(obj("st", "ok", "dd", s.data.getJSONArray("paises")));
            case "4": {
                JSONArray dd = new JSONArray();
                JSONArray trade = s.data.getJSONArray("lojasVenda");
                for (int i = 0; i < trade.length(); i++) {
                    JSONObject t = trade.getJSONObject(i);
                    dd.put(arr(t.getString("id"), t.getString("nome"), t.getString("descricao"), s.url() + "media/store/" + t.getString("icon")));
                }
                return new Reply(obj("st", "ok", "dd", dd));
            }
            case "5": {
                JSONObject t = byId(s.data.getJSONArray("lojasVenda"), r.get("idl"));
                if (t == null) return empty();
                JSONArray dd = new JSONArray();
                for (int i = 0; i < t.getJSONArray("itens").length(); i++) dd.put(item(t.getJSONArray("itens").getJSONObject(i)));
                return new Reply(obj("st", "ok", "dd", dd));
            }
            default: {
                JSONObject t = byId(s.data.getJSONArray("lojasVenda"), r.get("idl"));
                JSONObject i = t == null ? null : byId(t.getJSONArray("itens"), r.get("idi"));
                if (i == null) return empty();
                return new Reply(obj("st", "ok", "dd", item(i).put("Item_COMPLDESC", i.getString("compl"))));
            }
        }
    }

    /** VEND 2: refuses an unknown sponsor and a login, document or e-mail another contract holds. */
    private Reply savePartner(Req r, JSONArray contracts) throws JSONException {
        JSONObject self = null;
        if (!r.get("idp").isEmpty()) {
            self = byId(contracts, r.get("idp"));
            if (self == null) return empty();
        }
        JSONObject sponsor = contractByLogin(r.get("patrocinador"));
        String field = sponsor == null || sponsor == self ? "patrocinador"
                : taken(contracts, "login", r.get("login"), self) ? "login"
                : taken(contracts, "doc", r.get("documento_oficial"), self) ? "doc_oficial"
                : taken(contracts, "email", r.get("email"), self) ? "email" : null;
        if (field != null) return new Reply(obj("st", "ok", "rsp", "val", "val", field));
        if (self == null) {
            self = obj("id", s.nextId("contratos"), "senha", "", "ativo", true, "origem", "1", "campos", new JSONArray(), "contas", new JSONArray());
            contracts.put(self);
        }
        self.put("patrocinador", sponsor.getString("login"));
        self.put("login", r.get("login"));
        self.put("nome", r.get("nome"));
        self.put("doc", r.get("documento_oficial"));
        self.put("email", r.get("email"));
        self.put("pais", r.get("pais").isEmpty() ? sponsor.getString("pais") : r.get("pais"));
        return new Reply(obj("st", "ok", "rsp", "sv"));
    }

    private static boolean taken(JSONArray contracts, String key, String value, JSONObject self) throws JSONException {
        for (int i = 0; i < contracts.length(); i++) {
            JSONObject c = contracts.getJSONObject(i);
            if (c != self && c.getString(key).equalsIgnoreCase(value.trim())) return true;
        }
        return false;
    }

    private JSONObject item(JSONObject i) throws JSONException {
        return obj("Item_ID", i.getString("id"), "ItemDescricao", i.getString("descricao"), "ItemCusto", i.getString("custo"),
                "Item_Disponivel_Venda", i.getString("disponivel"), "Item_Imagem", s.url() + "media/item/" + i.getString("imagem"));
    }

    private JSONObject contractByLogin(String login) {
        JSONArray contracts = s.data.optJSONArray("contratos");
        for (int i = 0; i < contracts.length(); i++)
            if (contracts.optJSONObject(i).optString("login").equalsIgnoreCase(login.trim()) && !login.trim().isEmpty()) return contracts.optJSONObject(i);
        return null;
    }

    private String country(String id) {
        JSONArray countries = s.data.optJSONArray("paises");
        for (int i = 0; i < countries.length(); i++)
            if (countries.optJSONArray(i).optString(0).equals(id)) return countries.optJSONArray(i).optString(1);
        return "";
    }

    // ---------------------------------------------------------------- campaigns, places, objects

    private Reply campaign(Req r) throws JSONException {
        JSONObject lb = s.data.getJSONObject("rotulos").getJSONObject("campanha");
        switch (r.get("a")) {
            case "0": {                                   // the store's campaigns, each followed by its places
                JSONObject st = store(r, r.get("idl"));
                if (st == null) return empty();
                JSONArray dd = new JSONArray();
                JSONArray camps = st.getJSONArray("campanhas");
                for (int i = 0; i < camps.length(); i++) {
                    JSONObject c = camps.getJSONObject(i);
                    dd.put(arr(1, c.getString("id"), c.getString("nome"), c.getString("datai"), c.getString("dataf"), c.getInt("status")));
                    JSONArray places = c.getJSONArray("places");
                    for (int j = 0; j < places.length(); j++) {
                        JSONObject p = places.getJSONObject(j);
                        dd.put(arr(2, p.getString("id"), p.getString("nome"), "", "", p.getInt("status")));
                    }
                }
                return new Reply(obj("st", "ok", "dd", dd));
            }
            case "1": {
                if (r.get("idc").isEmpty()) return new Reply(obj("st", "ok", "rsp", "dd", "lb", lb, "idc", ""));
                JSONObject c = find("campanhas", r.get("idc"));
                if (c == null) return empty();
                return new Reply(obj("st", "ok", "rsp", "dd", "lb", lb, "idc", c.getString("id"), "dd", obj("nome", c.getString("nome"),
                        "datai", c.getString("datai"), "dataf", c.getString("dataf"), "horai", c.getString("horai"),
                        "horaf", c.getString("horaf"), "status", c.getInt("status"))));
            }
            case "2": {                                   // CadPlace: a new place in campaign idc, or place idp renamed
                JSONObject place = r.get("idp").isEmpty() ? null : find("places", r.get("idp"));
                JSONObject c = find("campanhas", r.get("idc"));
                if (r.get("nam").trim().isEmpty()) return refused("Enter the name", lb);
                if (place == null && c == null) return refused("Unknown campaign", lb);
                if (place == null) {
                    place = obj("id", s.nextId("places"), "status", 1, "objetos", new JSONArray());
                    c.getJSONArray("places").put(place);
                }
                place.put("nome", r.get("nam").trim());
                return new Reply(obj("st", "ok", "rsp", "sv"));
            }
            case "4": {                                   // prices for buying
                JSONObject st = store(r, r.get("idl"));
                if (st == null) return empty();
                return new Reply(obj("st", "ok", "rsp", "dd", "dd", s.data.getJSONArray("zonas"), "lg", s.data.getJSONArray("linguas"),
                        "ab", s.data.getJSONArray("ambito"), "sa", balance(st.getJSONArray("extrato")).toPlainString()));
            }
            case "5": return buy(r);
            case "6": return saveCampaign(r, lb);
            default: {                                    // 7: the store's statement
                JSONObject st = store(r, r.get("idl"));
                if (st == null) return empty();
                return new Reply(obj("st", "ok", "dd", entries(st.getJSONArray("extrato"))));
            }
        }
    }

    private static Reply refused(String e, JSONObject lb) {
        return new Reply(obj("st", "no", "rsp", "inc", "e", e, "lb", lb, "idc", ""));
    }

    /** CAMP 6 (CadCampaign): idc names the campaign, or is empty for a new one of the device's store. */
    private Reply saveCampaign(Req r, JSONObject lb) throws JSONException {
        JSONObject c = null;
        if (!r.get("idc").isEmpty()) {
            c = find("campanhas", r.get("idc"));
            if (c == null) return refused("Unknown campaign", lb);
        }
        JSONObject st = byId(s.data.getJSONArray("lojas"), storeOf(r.get("u")));
        if (c == null && st == null) return refused("No store is linked to this device", lb);
        String e = checkPeriod(r.get("nam"), r.get("di"), r.get("df"), r.get("hi"), r.get("hf"));
        if (e != null) return refused(e, lb);
        if (c == null) {
            c = obj("id", s.nextId("campanhas"), "places", new JSONArray());
            st.getJSONArray("campanhas").put(c);
        }
        c.put("nome", r.get("nam").trim());
        c.put("datai", r.get("di"));
        c.put("dataf", r.get("df"));
        c.put("horai", r.get("hi"));
        c.put("horaf", r.get("hf"));
        c.put("status", r.get("sw").equals("true") ? 1 : 0);
        return new Reply(obj("st", "ok", "rsp", "sv"));
    }

    /** The campaign form's checks: a name, dates dd-MM-yyyy in order, times HH:mm. */
    private static String checkPeriod(String name, String di, String df, String hi, String hf) {
        if (name.trim().isEmpty()) return "Enter the campaign name";
        try {
            if (LocalDate.parse(df, DAY).isBefore(LocalDate.parse(di, DAY))) return "The end date comes before the start date";
        } catch (DateTimeParseException ex) {
            return "Enter the dates as dd-mm-yyyy";
        }
        try {
            LocalTime.parse(hi);
            LocalTime.parse(hf);
        } catch (DateTimeParseException ex) {
            return "Enter the times as hh:mm";
        }
        return null;
    }

    /**
     * CAMP 5: zn holds the chosen zones ({zid, lg: [languages]}), name, dates, times and the scope
     * index ab. The price is worked out as CampaignBuyActivity shows it: per zone the first language
     * pays the zone's value, each further one its percentage of it, all scaled by the scope's
     * percentage. A price within the store's balance is debited, and the campaign is made with a
     * place per zone and an object per language.
     */
    private Reply buy(Req r) throws JSONException {
        JSONObject st = store(r, r.get("idl"));
        if (st == null) return new Reply(obj("st", "no", "rsp", "sv", "e", "Unknown store"));
        JSONObject zn = new JSONObject(r.get("zn"));
        String name = zn.optString("name").trim();
        String e = checkPeriod(name, zn.optString("di"), zn.optString("df"), zn.optString("hi"), zn.optString("hf"));
        if (e != null) return new Reply(obj("st", "no", "rsp", "sv", "e", e));
        int scope = s.data.getJSONArray("ambito").optInt(zn.optInt("ab"), 0);
        JSONArray langs = s.data.getJSONArray("linguas");
        JSONArray chosen = zn.optJSONArray("dd") == null ? new JSONArray() : zn.getJSONArray("dd");
        JSONArray places = new JSONArray();
        int total = 0;
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject z = zone(chosen.getJSONObject(i).optString("zid"));
            JSONArray lg = chosen.getJSONObject(i).optJSONArray("lg");
            if (z == null || lg == null) continue;
            int vl = z.getInt("valor"), tt = 0;
            JSONArray objs = new JSONArray();
            for (int j = 0; j < langs.length(); j++) {
                JSONArray l = langs.getJSONArray(j);
                if (!contains(lg, l.getString(0))) continue;
                int vi = tt > 0 ? (int) (l.getInt(2) * vl * 0.01) : vl;
                tt += (int) (vi * scope * 0.01);
                objs.put(obj("id", "", "tip", 1, "img", "", "lang", l.getString(1), "tit", "", "txt", "", "status", 0));
            }
            total += tt;
            if (objs.length() > 0) places.put(obj("id", "", "nome", z.getString("nome"), "status", 1, "objetos", objs));
        }
        if (total <= 0) return new Reply(obj("st", "no", "rsp", "sv", "e", "Select at least one language"));
        BigDecimal saldo = balance(st.getJSONArray("extrato"));
        if (saldo.compareTo(BigDecimal.valueOf(total)) < 0)
            return new Reply(obj("st", "no", "rsp", "sv", "e", "Insufficient balance: the campaign costs " + total + ", the balance is " + saldo.toPlainString()));
        st.getJSONArray("extrato").put(arr("Campaign " + name, -total, LocalDate.now().toString()));
        st.getJSONArray("campanhas").put(obj("id", s.nextId("campanhas"), "nome", name, "datai", zn.optString("di"), "dataf", zn.optString("df"),
                "horai", zn.optString("hi"), "horaf", zn.optString("hf"), "status", 1, "places", places));
        for (int i = 0; i < places.length(); i++) {
            places.getJSONObject(i).put("id", s.nextId("places"));
            JSONArray objs = places.getJSONObject(i).getJSONArray("objetos");
            for (int j = 0; j < objs.length(); j++) objs.getJSONObject(j).put("id", s.nextId("objetos"));
        }
        return new Reply(obj("st", "ok", "rsp", "sv", "e", ""));
    }

    private JSONObject zone(String id) throws JSONException {
        JSONArray zones = s.data.getJSONArray("zonas");
        for (int i = 0; i < zones.length(); i++)
            if (zones.getJSONArray(i).getString(0).equals(id))
                return obj("nome", zones.getJSONArray(i).getString(1), "valor", zones.getJSONArray(i).getInt(2));
        return null;
    }

    private static boolean contains(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++)
            if (a.optString(i).equals(v)) return true;
        return false;
    }

    /** PLAC 0: the places of campaign idc. */
    private Reply places(Req r) throws JSONException {
        JSONObject c = find("campanhas", r.get("idc"));
        if (c == null) return new Reply(obj("st", "no"));
        JSONArray dd = new JSONArray();
        JSONArray places = c.getJSONArray("places");
        for (int i = 0; i < places.length(); i++)
            dd.put(arr(places.getJSONObject(i).getString("id"), places.getJSONObject(i).getString("nome"), places.getJSONObject(i).getString("nome")));
        return new Reply(obj("st", "ok", "camp", c.getString("nome"), "datai", c.getString("datai"), "dataf", c.getString("dataf"), "dd", dd));
    }

    private Reply objects(Req r) throws JSONException {
        JSONObject lb = s.data.getJSONObject("rotulos").getJSONObject("objeto");
        switch (r.get("a")) {
            case "0": {
                JSONObject place = find("places", r.get("idp"));
                if (place == null) return empty();
                JSONArray dd = new JSONArray();
                JSONArray objs = place.getJSONArray("objetos");
                for (int i = 0; i < objs.length(); i++) {
                    JSONObject o = objs.getJSONObject(i);
                    dd.put(arr(o.getString("id"), o.getInt("tip"), o.getString("img"), o.getString("lang"), o.getString("tit"),
                            o.getString("txt"), o.getInt("status"), objectLink(o)));
                }
                return new Reply(obj("st", "ok", "dd", dd));
            }
            case "1": {
                if (r.get("ido").isEmpty()) return new Reply(obj("st", "ok", "rsp", "dd", "lb", lb, "dd", new JSONObject()));
                JSONObject o = find("objetos", r.get("ido"));
                if (o == null) return empty();
                JSONArray size = s.data.getJSONObject("tamanhos").getJSONArray("objeto" + o.getInt("tip"));
                return new Reply(obj("st", "ok", "rsp", "dd", "lb", lb, "dd", obj("imgw", size.getInt(0), "imgh", size.getInt(1),
                        "tit", o.getString("tit"), "txt", o.getString("txt"), "sw", o.getInt("status"), "tip", o.getString("tip"), "img", objectLink(o))));
            }
            default: {                                    // 2: CadObjeto (json) or CadCampanha (query)
                JSONObject o = find("objetos", r.get("ido"));
                if (o == null) return new Reply(obj("st", "empty", "rsp", "no"));
                if (r.p.containsKey("tit")) o.put("tit", r.get("tit"));
                if (r.p.containsKey("txt")) o.put("txt", r.get("txt"));
                if (r.p.containsKey("sw")) o.put("status", r.get("sw").equals("true") ? 1 : 0);
                if (r.file != null) {
                    String img = StubServer.safeName(r.get("img").isEmpty() ? "obj_" + o.getString("id") + ".png" : r.get("img"));
                    s.media.put("media/trade/" + img, r.file);
                    o.put("img", img);
                }
                return new Reply(obj("st", "ok", "rsp", "sv"));
            }
        }
    }

    private String objectLink(JSONObject o) {
        return o.optString("img").isEmpty() ? "" : s.url() + "media/trade/" + o.optString("img");
    }

    // ---------------------------------------------------------------- public stores (LOJA)

    private Reply loja(Req r) throws JSONException {
        JSONArray stores = s.data.getJSONArray("lojas");
        switch (r.get("a")) {
            case "5": {                                   // form labels, and the store's data when known
                JSONArray size = s.data.getJSONObject("tamanhos").getJSONArray("loja");
                JSONObject o = obj("st", "ok", "rsp", "lb", "lb", s.data.getJSONObject("rotulos").getJSONObject("loja"),
                        "imgw", size.getInt(0), "imgh", size.getInt(1));
                JSONObject st = store(r, r.get("idl"));
                if (st != null) {
                    JSONObject cat = byId(s.data.getJSONArray("categorias"), st.getString("categoria"));
                    o.put("dd", obj("code", st.getString("code"), "login", st.getString("login"), "name", st.getString("nome"),
                            "address", st.getString("endereco"), "description", st.getString("descricao"),
                            "categoria_name", cat == null ? "" : cat.getString("nome"), "contact", st.getString("contato"),
                            "obs", st.getString("obs"), "latlong", st.getString("latlong"), "categoria", st.getString("categoria")));
                }
                return new Reply(o);
            }
            case "6": {                                   // the registration code and login
                Object code = checkCode(r.get("code"), r.get("lgn"));
                if (code instanceof String) return new Reply(obj("st", "no", "rsp", "aut", "idl", "", "e", code));
                store(r, ((JSONObject) code).getString("idl"));
                return new Reply(obj("st", "ok", "rsp", "aut", "idl", ((JSONObject) code).getString("idl"), "e", ""));
            }
            case "1": case "2": {                         // register (with code and login) or update
                Object code = r.get("a").equals("1") ? checkCode(r.get("code"), r.get("lgn")) : null;
                JSONObject st = code instanceof JSONObject ? byId(stores, ((JSONObject) code).getString("idl")) : byId(stores, r.get("idl"));
                JSONObject cat = category(r.get("cat"));
                String e = code instanceof String ? (String) code
                        : code == null && st == null ? "Unknown store"
                        : cat == null ? "Choose a category"
                        : !r.get("lat").matches("|-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?") ? "The location must be latitude,longitude" : null;
                if (e != null) return new Reply(obj("st", "no", "rsp", "sv", "idl", "", "e", e));
                if (st == null) {
                    JSONObject c = (JSONObject) code;
                    st = obj("id", c.getString("idl"), "code", c.getString("code"), "login", c.getString("login"), "img", "",
                            "extrato", new JSONArray(), "campanhas", new JSONArray());
                    stores.put(st);
                }
                st.put("nome", r.get("nam"));
                st.put("endereco", r.get("add"));
                st.put("descricao", r.get("des"));
                st.put("contato", r.get("ctt"));
                st.put("obs", r.get("obs"));
                st.put("latlong", r.get("lat").replace(" ", ""));
                st.put("categoria", cat.getString("id"));
                if (r.file != null) {
                    String img = StubServer.safeName(r.get("img").isEmpty() ? "loja_" + st.getString("id") + ".png" : r.get("img"));
                    s.media.put("media/loja/" + st.getString("id") + "_" + img, r.file);
                    st.put("img", st.getString("id") + "_" + img);
                }
                store(r, st.getString("id"));
                JSONObject owner = s.user(r.get("o"));
                if (owner != null) owner.put("loja", st.getString("id"));
                return new Reply(obj("st", "ok", "rsp", "sv", "idl", st.getString("id"), "e", ""));
            }
            case "8": {                                   // the stores of category idc that have a location
                JSONArray dd = new JSONArray();
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject st = stores.getJSONObject(i);
                    if (st.optString("categoria").equals(r.get("idc")) && !st.optString("latlong").isEmpty())
                        dd.put(arr(st.getString("id"), st.getString("nome"), st.getString("latlong"), st.getString("descricao")));
                }
                return new Reply(obj("st", "ok", "dd", dd));
            }
            case "9": return new Reply(obj("st", "ok", "rsp", "lb", "lb", s.data.getJSONObject("ajuda")));
            default: {                                    // 10: categories, icons under img/cat/
                JSONArray dd = new JSONArray();
                JSONArray cats = s.data.getJSONArray("categorias");
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject c = cats.getJSONObject(i);
                    dd.put(arr(c.getString("id"), c.getString("nome"), "img/cat/" + c.getString("icon"), s.url() + "img/cat/" + c.getString("icon")));
                }
                return new Reply(obj("st", "ok", "dd", dd));
            }
        }
    }

    /**
     * A registration code and the store's login: the code must exist; a code already taken keeps
     * its login, a free one takes a login no other store has, and gets the id its store will have.
     * Returns the code's entry, or the refusal.
     */
    private Object checkCode(String code, String login) throws JSONException {
        JSONArray codes = s.data.getJSONArray("codigos");
        JSONObject c = null;
        long max = Long.parseLong(s.nextId("lojas"));
        for (int i = 0; i < codes.length(); i++) {
            JSONObject k = codes.getJSONObject(i);
            if (k.getString("code").equals(code.trim())) c = k;
            if (!k.getString("idl").isEmpty()) max = Math.max(max, Long.parseLong(k.getString("idl")) + 1);
        }
        if (c == null) return "Invalid registration code";
        if (login.trim().isEmpty()) return "Enter the login";
        if (!c.getString("login").isEmpty()) {
            if (!c.getString("login").equalsIgnoreCase(login.trim())) return "This code belongs to another login";
        } else {
            for (int i = 0; i < codes.length(); i++)
                if (codes.getJSONObject(i).getString("login").equalsIgnoreCase(login.trim())) return "This login is already in use";
            c.put("login", login.trim());
        }
        if (c.getString("idl").isEmpty()) c.put("idl", String.valueOf(max));
        return c;
    }

    /** A category by id, or by name (StoreEditActivityGust sends the name). */
    private JSONObject category(String idOrName) {
        JSONArray cats = s.data.optJSONArray("categorias");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (c.optString("id").equals(idOrName) || c.optString("nome").equalsIgnoreCase(idOrName)) return c;
        }
        return null;
    }

    /** Store idl, remembered as the store the device u works on. */
    private JSONObject store(Req r, String idl) {
        JSONObject st = byId(s.data.optJSONArray("lojas"), idl);
        if (st != null && !r.get("u").isEmpty()) deviceStore.put(r.get("u"), idl);
        return st;
    }

    /** The store a device works on: the one it last named, else its user's. */
    private String storeOf(String device) {
        if (deviceStore.containsKey(device)) return deviceStore.get(device);
        JSONArray users = s.data.optJSONArray("usuarios");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString("aparelho").equals(device)) return users.optJSONObject(i).optString("loja");
        return "";
    }

    // ---------------------------------------------------------------- announcements (CANU)

    private Reply announcement(Req r) throws JSONException {
        JSONObject news = s.data.getJSONObject("avisos");
        JSONArray items = news.getJSONArray("itens");
        if (items.length() == 0) return new Reply(obj("st", "no", "dl", news.getInt("dl")));
        int n = announced.getOrDefault(r.get("u"), 0) % items.length();
        announced.put(r.get("u"), n + 1);
        JSONObject a = items.getJSONObject(n);
        return new Reply(obj("st", "ok", "dl", news.getInt("dl"), "dd", obj("id", a.getString("loja"), "im", "img/anu/" + a.getString("im"),
                "lk", s.url() + "img/anu/" + a.getString("im"), "tt", a.getString("tt"), "dc", a.getString("dc"))));
    }

    // ---------------------------------------------------------------- money

    private static BigDecimal balance(JSONArray entries) {
        BigDecimal b = BigDecimal.ZERO;
        for (int i = 0; i < entries.length(); i++) b = b.add(new BigDecimal(entries.optJSONArray(i).optString(1)));
        return b;
    }

    /** [id, description, value, running balance, date] from entries [description, value, date]. */
    private static JSONArray entries(JSONArray entries) {
        JSONArray dd = new JSONArray();
        BigDecimal b = BigDecimal.ZERO;
        for (int i = 0; i < entries.length(); i++) {
            JSONArray e = entries.optJSONArray(i);
            b = b.add(new BigDecimal(e.optString(1)));
            dd.put(arr(String.valueOf(i + 1), e.optString(0), e.optString(1), b.toPlainString(), e.optString(2)));
        }
        return dd;
    }

    /** The item with this id in any array named key. */
    private JSONObject find(String key, String id) {
        return id.isEmpty() ? null : find(s.data, key, id);
    }

    private static JSONObject find(Object node, String key, String id) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject hit = k.equals(key) ? byId(o.optJSONArray(k), id) : null;
                if (hit == null) hit = find(o.opt(k), key, id);
                if (hit != null) return hit;
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject hit = find(((JSONArray) node).opt(i), key, id);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
