/*
 * call first runs review. It then answers 401 to a non-empty dAuth that no token maps to, except
 * on /user/checkToken, and otherwise switches on the path. Handlers read parameters through P, so
 * a missing or non-numeric number falls back to the default given, mostly -1. Users, publications,
 * follows, comments, messages, reads, favourites and likes live only in this instance's maps and
 * lists, and call, upload and headPicFile are synchronized on it. Only uploaded files are written,
 * under dataDir/upload/<type>/<id>. Each kind of id comes from its own counter in next, starting
 * at 1.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Part of the backend stand-in (stubs/server): the app's API paths over state kept in memory.
 * Every reply is {"status": int, "msg": string, "data": ...}. Classify ids are 0..3 (write,
 * pictures, audio, video); a publication's status is 0 draft, 1 pending review, 2 published,
 * 3 rejected. The review is automatic: a pending publication is published once it has waited
 * the seed's reviewSeconds (0: at the next request; below 0: never).
 */
final class Api {
    static final class User {
        int id, sexid;
        String phonenum = "", passwd = "", name = "", hyid = "", headpic = "", birthdate = "", address = "", email = "";
    }

    static final class Data {
        int dataid, publisherid, classifyid, status, readcnt, zancnt, favoritecnt, commentcnt, flag1;
        long pendingSince;
        String title = "", content = "", datapic = "", backpicpath = "", duration = "", otherinfo = "",
                titlespan = "", contentspan = "", publishdate = "";
        final List<Integer> subs = new ArrayList<>();
    }

    static final class Row {   // comment, follow, message, read, search history, report
        int id, accountid, publisherid, dataid, type, num, zannum, cainum, newflag;
        String text = "", date = "", pic = "";
    }

    final Map<String, String> settings = new LinkedHashMap<>();
    final Map<Integer, String> classifyNames = new TreeMap<>();
    final Map<Integer, String> reportTypes = new LinkedHashMap<>();
    private final File dataDir;
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Data> datas = new LinkedHashMap<>();
    private final Map<Integer, int[]> subs = new LinkedHashMap<>();       // id -> {classifyId}
    private final Map<Integer, String> subNames = new HashMap<>();
    private final List<Row> hot = new ArrayList<>();
    private final List<Row> comments = new ArrayList<>(), follows = new ArrayList<>(), msgs = new ArrayList<>(),
            reads = new ArrayList<>(), his = new ArrayList<>(), reports = new ArrayList<>(), notes = new ArrayList<>();
    private final Set<String> favorites = new HashSet<>(), zans = new HashSet<>();
    private final Map<Integer, String> locks = new HashMap<>();   // dataId -> devSign of the editing device

    Api(File dataDir) {
        this.dataDir = dataDir;
    }

    void addSub(int classifyId, int id, String name) {
        subs.put(id, new int[]{classifyId});
        subNames.put(id, name);
    }

    void addHot(int type, String text) {
        Row r = new Row();
        r.type = type;
        r.text = text;
        hot.add(r);
    }

    // ---------------------------------------------------------------- helpers

    /** Request params: numbers may come as JSON numbers or as text. */
    static final class P {
        final Map<String, Object> m;

        P(Map<String, Object> m) {
            this.m = m;
        }

        int i(String k, int def) {
            Object v = m.get(k);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof String) {
                try {
                    return Integer.parseInt(((String) v).trim());
                } catch (NumberFormatException e) {
                    return def;
                }
            }
            return def;
        }

        String s(String k) {
            Object v = m.get(k);
            return v == null ? "" : v.toString();
        }
    }

    static Map<String, Object> r(int status, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private int next(String kind) {
        return seq.merge(kind, 1, Integer::sum);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".");
    }

    /** begin/end: offset and exclusive end; begin -1: everything; end <= begin: end is a count. */
    static <T> List<T> page(List<T> l, int begin, int end) {
        if (begin < 0) return l;
        int from = Math.min(begin, l.size());
        int to = end < 0 ? l.size() : end > begin ? end : begin + end;
        return l.subList(from, Math.max(from, Math.min(to, l.size())));
    }

    /** A status filter: -1 any; else each digit is one status (2, 12 = {1,2}, 30 = {3,0}). */
    static Set<Integer> statusSet(int s) {
        if (s < 0) return null;
        Set<Integer> set = new HashSet<>();
        for (char c : String.valueOf(s).toCharArray()) set.add(c - '0');
        return set;
    }

    static String key(int a, int b) {
        return a + ":" + b;
    }

    private Map<String, Object> item(Data d) {
        User u = users.get(d.publisherid);
        Map<String, Object> m = map("dataid", d.dataid, "publisherid", d.publisherid,
                "publishername", u == null ? "" : u.name, "hyid", u == null ? "" : u.hyid,
                "headpic", u == null ? "" : u.headpic, "title", d.title, "content", d.content,
                "datapic", d.datapic, "backpicpath", d.backpicpath, "duration", d.duration,
                "otherinfo", d.otherinfo, "classifyid", d.classifyid,
                "classifyname", classifyNames.getOrDefault(d.classifyid, ""),
                "subclassifyname", d.subs.stream().map(subNames::get).collect(Collectors.joining(" ")),
                "status", d.status, "publishdate", d.publishdate, "readcnt", d.readcnt, "zancnt", d.zancnt,
                "favoritecnt", d.favoritecnt, "commentcnt", d.commentcnt, "flag1", d.flag1);
        return m;
    }

    private List<Object> items(List<Data> l) {
        return l.stream().map(this::item).collect(Collectors.toList());
    }

    private static Comparator<Data> order(String sort) {
        Comparator<Data> c;
        if (sort.equals("zancnt")) c = Comparator.comparingInt(d -> d.zancnt);
        else if (sort.equals("readcnt")) c = Comparator.comparingInt(d -> d.readcnt);
        else c = Comparator.comparing(d -> d.publishdate);
        return c.thenComparingInt(d -> d.dataid).reversed();
    }

    /** The shared list query of /show/getDataList*: filters, sort cursor, order, page. */
    private List<Object> query(P p, Predicate<Data> base) {
        Set<Integer> st = statusSet(p.i("status", -1));
        int cid = p.i("classifyId", -1), sub = p.i("subClassifyId", -1), exc = p.i("excDataId", -1);
        int zan = p.i("zanCnt", -1), read = p.i("readCnt", -1);
        String q = p.s("queryText"), sort = p.s("sort"), date = p.s("publishDate");
        List<Data> l = datas.values().stream().filter(base)
                .filter(d -> st == null || st.contains(d.status))
                .filter(d -> cid < 0 || d.classifyid == cid)
                .filter(d -> sub < 0 || d.subs.contains(sub))
                .filter(d -> q.isEmpty() || d.title.contains(q))
                .filter(d -> d.dataid != exc)
                .filter(d -> !sort.equals("zancnt") || zan < 0 || d.zancnt <= zan)
                .filter(d -> !sort.equals("readcnt") || read < 0 || d.readcnt <= read)
                .filter(d -> !sort.equals("publishdate") || date.isEmpty() || d.publishdate.compareTo(date) <= 0)
                .sorted(order(sort)).collect(Collectors.toList());
        return items(page(l, p.i("begin", -1), p.i("end", -1)));
    }

    private void setStatus(Data d, int status) {
        d.status = status;
        if (status == 1) d.pendingSince = System.currentTimeMillis();
        if (status == 2) {
            for (Row f : follows) if (f.publisherid == d.publisherid) f.newflag = 1;
        }
    }

    /** The automatic review: pending publications that waited reviewSeconds are published. */
    private void review() {
        int sec = Integer.parseInt(settings.getOrDefault("reviewSeconds", "0"));
        if (sec < 0) return;
        long due = System.currentTimeMillis() - sec * 1000L;
        for (Data d : datas.values()) if (d.status == 1 && d.pendingSince <= due) setStatus(d, 2);
    }

    private static void deleteTree(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteTree(c);
        f.delete();
    }

    // ---------------------------------------------------------------- uploads, pictures

    synchronized Object upload(Map<String, String> f, byte[] file, String dAuth) throws IOException {
        if (!dAuth.isEmpty() && !tokens.containsKey(dAuth)) return r(401, "登录超时，请重新登录！", "");
        String type = f.getOrDefault("type", ""), id = f.getOrDefault("id", "").trim(), name = f.getOrDefault("fileName", "");
        if (file == null || !safe(type) || !safe(id) || !safe(name)) return r(300, "上传数据不完整", "");
        File dir = new File(dataDir, "upload/" + type + "/" + id);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), file);
        User u = type.equals("headPic") ? users.get(new P(new HashMap<>(f)).i("id", -1)) : null;
        if (u != null) u.headpic = name;
        if (type.equals("reportPic")) {
            for (Row rp : reports) if (String.valueOf(rp.id).equals(id)) rp.pic = name;
        }
        return r(200, "上传成功", name);
    }

    /** /file/downloadPic: the current head picture of the account named by fileName. */
    synchronized File headPicFile(Map<String, Object> params) {
        P p = new P(params);
        User u = users.get(p.i("fileName", -1));
        if (u == null || u.headpic.isEmpty()) return null;
        File f = new File(dataDir, "upload/headPic/" + u.id + "/" + u.headpic);
        return f.isFile() ? f : null;
    }

    // ---------------------------------------------------------------- API

    synchronized Object call(String path, Map<String, Object> params, List<Object> data, String dAuth) throws IOException {
        review();
        if (!dAuth.isEmpty() && !tokens.containsKey(dAuth) && !path.equals("/user/checkToken"))
            return r(401, "登录超时，请重新登录！", "");
        P p = new P(params);
        switch (path) {
            // ------------------------------------------------ /user
            case "/user/checkToken": {
                Integer owner = tokens.get(dAuth);
                return owner != null && owner == p.i("accountId", -1) ? r(200, "", "") : r(300, "登录已失效，请重新登录！", "");
            }
            case "/user/publisherLogin": {
                User u = users.get(p.i("publisherId", -1));
                return u == null ? r(300, "用户不存在！", "") : r(200, "", token(u));
            }
            case "/user/publisherLogout":
                tokens.remove(p.s("token"));
                tokens.remove(dAuth);
                return r(200, "已退出登录", "");
            case "/user/devErrInfo":
            case "/user/devConnect":
            case "/user/newAdvise": {
                Row n = new Row();
                n.id = next("note");
                n.accountid = p.i("accountid", -1);
                n.text = path + " " + params;
                n.date = now();
                notes.add(n);
                return r(200, path.equals("/user/newAdvise") ? "提交成功" : "", "");
            }
            case "/user/loginByPass": {
                String account = p.s("account").trim();
                User u = byAccount(account);
                if (account.isEmpty() || u == null) return r(300, "帐号不存在！", "");
                if (u.passwd.trim().isEmpty()) return r(300, "该帐号尚未设置密码，请用验证码登录！", "");
                if (!u.passwd.trim().equals(p.s("passwd").trim())) return r(300, "密码错误！", "");
                return r(200, "", Arrays.asList(map("id", u.id, "name", u.name, "hyid", u.hyid, "headpic", u.headpic), token(u)));
            }
            case "/user/checkPhoneNumIsExist": {
                User u = byPhone(p.s("phoneNum"));
                return u != null ? r(200, "该号码已注册！", map("id", u.id)) : r(300, "该号码尚未注册！", "");
            }
            case "/user/registByPhoneNum": {
                String phone = p.s("phoneNum");
                if (phone.isEmpty()) return r(300, "手机号不能为空！", "");
                if (byPhone(phone) != null) return r(300, "该号码已注册！", "");
                User u = new User();
                u.id = next("user");
                u.phonenum = phone;
                u.passwd = p.s("passwd");
                u.hyid = "u" + (100000 + u.id);
                users.put(u.id, u);
                return r(200, "注册成功！", map("id", u.id));
            }
            case "/user/getLastVersion":
                return r(200, "", map("version", settings.getOrDefault("version", ""),
                        "mustupdate", Integer.parseInt(settings.getOrDefault("mustupdate", "0"))));
            // ------------------------------------------------ /file
            case "/file/getParams":
                return r(200, "", settings.getOrDefault("params", ""));
            case "/file/getFileList": {
                String type = p.s("type"), subType = p.s("subType");
                if (!safe(type) || !(subType.isEmpty() || safe(subType))) return r(300, "参数错误", new ArrayList<>());
                File[] files = new File(dataDir, "upload/" + type + (subType.isEmpty() ? "" : "/" + subType)).listFiles(File::isFile);
                List<String> names = files == null ? new ArrayList<>()
                        : Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
                return names.isEmpty() ? r(300, "没有文件", names) : r(200, "", names);
            }
            case "/file/delFile": {
                String type = p.s("type"), id = p.s("id"), name = p.s("fileName");
                if (name.isEmpty()) return r(200, "", "");
                if (!safe(type) || !safe(id) || !safe(name)) return r(300, "参数错误", "");
                new File(dataDir, "upload/" + type + "/" + id + "/" + name).delete();
                User u = type.equals("headPic") ? users.get(p.i("id", -1)) : null;
                if (u != null && u.headpic.equals(name)) u.headpic = "";
                return r(200, "删除成功", "");
            }
            // ------------------------------------------------ /search
            case "/search/searchHisByTitle": {
                int type = p.i("type", -1);
                String q = p.s("queryText");
                List<Row> all = new ArrayList<>(his);
                Collections.reverse(all);
                all.addAll(hot);
                Set<String> seen = new HashSet<>();
                List<Object> out = new ArrayList<>();
                for (Row h : all) {
                    if ((type >= 0 && h.type >= 0 && h.type != type) || !h.text.contains(q) || !seen.add(h.text)) continue;
                    long n = datas.values().stream().filter(d -> d.status == 2 && d.title.contains(h.text)
                            && (type < 0 || d.classifyid == type)).count();
                    out.add(map("type", classifyNames.containsKey(h.type) ? h.type : -1, "searchcontent", h.text, "num", n));
                    if (out.size() == 20) break;
                }
                return r(200, "", out);
            }
            case "/search/queryUserSearchHis": {
                int type = p.i("type", -1), acc = p.i("accountId", -1);
                List<Object> out = new ArrayList<>();
                for (int k = his.size() - 1; k >= 0; k--) {
                    Row h = his.get(k);
                    if (h.accountid == acc && (type < 0 || h.type == type))
                        out.add(map("id", h.id, "type", h.type, "searchcontent", h.text, "num", h.num));
                }
                return r(200, "", out);
            }
            case "/search/queryHotSearch": {
                int type = p.i("type", -1);
                Map<String, Integer> score = new LinkedHashMap<>();
                for (Row h : hot) if (type < 0 || h.type < 0 || h.type == type) score.merge(h.text, 1, Integer::sum);
                for (Row h : his) if (type < 0 || h.type == type) score.merge(h.text, 1, Integer::sum);
                List<Object> out = score.entrySet().stream()
                        .sorted((a, b) -> b.getValue() - a.getValue()).limit(10)
                        .map(e -> map("searchcontent", e.getKey(), "num", e.getValue())).collect(Collectors.toList());
                return r(200, "", out);
            }
            case "/search/clearHis": {
                int type = p.i("type", -1), acc = p.i("accountId", -1);
                his.removeIf(h -> h.accountid == acc && (type < 0 || h.type == type));
                return r(200, "", "");
            }
            case "/search/deleteHis": {
                int id = p.i("searchId", -1);
                return his.removeIf(h -> h.id == id) ? r(200, "", "") : r(400, "记录已删除", "");
            }
            case "/search/writeHisRecord": {
                Row h = new Row();
                h.id = next("his");
                h.accountid = p.i("accountid", -1);
                h.type = p.i("type", -1);
                h.text = p.s("searchcontent").trim();
                h.num = p.i("num", 0);
                h.date = now();
                if (h.text.isEmpty() || !users.containsKey(h.accountid)) return r(300, "记录无效", "");
                his.add(h);
                return r(200, "", h.id);
            }
            // ------------------------------------------------ /manage
            case "/manage/delComment": {
                Row c = find(comments, p.i("commentId", -1));
                if (c == null) return r(400, "评论已删除", "");
                comments.remove(c);
                Data d = datas.get(c.dataid);
                if (d != null) d.commentcnt = Math.max(0, d.commentcnt - 1);
                return r(200, "删除成功", "");
            }
            // ------------------------------------------------ /publish
            case "/publish/getData": {
                Data d = datas.get(p.i("dataid", -1));
                if (d == null) return r(300, "数据不存在！", "");
                locks.put(d.dataid, p.s("devSign"));
                return r(200, "", item(d));
            }
            case "/publish/checkDataEditState": {
                String holder = locks.get(p.i("dataId", -1));
                if (holder == null) return r(300, "数据未处于编辑状态", "");
                return holder.equals(p.s("devSign")) ? r(200, "", "") : r(400, "数据正在其他终端编辑", "");
            }
            case "/publish/delDevEditData": {
                int id = p.i("dataId", -1);
                if (p.s("devSign").equals(locks.get(id))) locks.remove(id);
                return r(200, "", "");
            }
            case "/publish/setData":
                return setData(p, data);
            case "/publish/setDataStatus": {
                Data d = datas.get(p.i("dataId", -1));
                int st = p.i("status", -1), pub = p.i("publisherId", -1);
                if (d == null) return r(300, "数据不存在！", "");
                if (pub > 0 && pub != d.publisherid) return r(-501, "帐户状态异常", "");
                if (st < 0 || st > 3) return r(300, "状态错误", "");
                if (d.status == st) return r(400, "状态未改变", "");
                setStatus(d, st);
                return r(200, "", "");
            }
            case "/publish/delData": {
                Data d = datas.remove(p.i("dataId", -1));
                if (d == null) return r(400, "数据已删除", "");
                int id = d.dataid;
                locks.remove(id);
                comments.removeIf(c -> c.dataid == id);
                reads.removeIf(c -> c.dataid == id);
                favorites.removeIf(k -> k.endsWith(":" + id));
                zans.removeIf(k -> k.endsWith(":" + id));
                deleteTree(new File(dataDir, "upload/dataContent/" + id));
                deleteTree(new File(dataDir, "upload/dataCoverPic/" + id));
                return r(200, "删除成功", "");
            }
            case "/publish/getSubClassifyByClassify": {
                int cid = p.i("classifyId", -1);
                List<Object> out = new ArrayList<>();
                for (Map.Entry<Integer, int[]> e : subs.entrySet())
                    if (e.getValue()[0] == cid)
                        out.add(map("subclassifyid", e.getKey(), "classifyid", cid, "name", subNames.get(e.getKey())));
                return r(200, "", out);
            }
            case "/publish/getSelectSubClassifyId": {
                Data d = datas.get(p.i("dataid", -1));
                List<Object> out = new ArrayList<>();
                if (d != null) for (int s : d.subs) out.add(map("subclassifyid", s, "classifyid", d.classifyid, "dataid", d.dataid));
                return r(200, "", out);
            }
            case "/publish/setDataSubClassify": {
                Data d = datas.get(p.i("dataId", -1));
                if (d == null) return r(300, "数据不存在！", "");
                d.subs.clear();
                for (Object o : data) {
                    int s = new P(Json.object(o)).i("subclassifyid", -1);
                    if (subs.containsKey(s) && !d.subs.contains(s)) d.subs.add(s);
                }
                return r(200, "", "");
            }
            // ------------------------------------------------ /show
            case "/show/getMainDataList": {
                List<Data> out = new ArrayList<>();
                for (int c : classifyNames.keySet()) {
                    datas.values().stream().filter(d -> d.status == 2 && d.classifyid == c)
                            .sorted(order("publishdate")).findFirst().ifPresent(out::add);
                }
                return r(200, "", items(out));
            }
            case "/show/getDataListMaxCnt":
                return r(200, "", items(datas.values().stream().filter(d -> d.status == 2)
                        .sorted(order(p.s("type"))).limit(10).collect(Collectors.toList())));
            case "/show/getDataList":
                return r(200, "", query(p, d -> true));
            case "/show/getDataListMy": {
                int pub = p.i("publisherId", -1), id = p.i("dataId", -1);
                return r(200, "", query(p, d -> d.publisherid == pub && (id < 0 || d.dataid == id)));
            }
            case "/show/getDataListMyFa": {
                int acc = p.i("accountId", -1);
                return r(200, "", query(p, d -> favorites.contains(key(acc, d.dataid))));
            }
            case "/show/getDataInfoCnt":
            case "/show/getDataBase":
            case "/show/getData": {
                Data d = datas.get(p.i("dataid", -1));
                Set<Integer> st = statusSet(p.i("status", -1));
                if (d == null || (st != null && !st.contains(d.status))) return r(300, "抱歉！没有取到数据，可能发布者已撤消发布", "");
                return r(200, "", item(d));
            }
            case "/show/getDataSpan": {
                Data d = datas.get(p.i("dataid", -1));
                return d == null ? r(300, "数据不存在！", "") : r(200, "", map("titlespan", d.titlespan, "contentspan", d.contentspan));
            }
            case "/show/selectSubClassName": {
                int cid = p.i("classifyId", -1);
                Data d = datas.get(p.i("dataId", -1));
                List<Object> out = new ArrayList<>();
                for (Map.Entry<Integer, int[]> e : subs.entrySet())
                    if (e.getValue()[0] == cid && (d == null || d.subs.contains(e.getKey())))
                        out.add(map("subClassifyId", e.getKey(), "name", subNames.get(e.getKey())));
                return r(200, "", out);
            }
            case "/show/getReportQuestClassify": {
                List<Object> out = new ArrayList<>();
                reportTypes.forEach((id, title) -> out.add(map("id", id, "questTitle", title)));
                return r(200, "", out);
            }
            case "/show/submitReportRecord": {
                if (!datas.containsKey(p.i("dataId", -1)) || !reportTypes.containsKey(p.i("reportClassifyId", -1)))
                    return r(300, "举报对象或类别不存在", "");
                Row rp = new Row();
                rp.id = next("report");
                rp.dataid = p.i("dataId", -1);
                rp.type = p.i("reportClassifyId", -1);
                rp.accountid = p.i("accountId", -1);
                rp.text = p.s("reportDetail");
                rp.pic = p.s("reportPicName");
                rp.date = now();
                reports.add(rp);
                return r(200, "提交成功", rp.id);
            }
            // ------------------------------------------------ /my
            case "/my/setMessage": {
                Row m = new Row();
                m.id = next("msg");
                m.accountid = p.i("accountId", -1);
                m.publisherid = p.i("publisherId", -1);
                m.dataid = p.i("dataId", -1);
                m.newflag = p.i("newFlag", 0);
                m.text = p.s("oprate");
                m.date = now();
                if (!users.containsKey(m.publisherid)) return r(300, "接收者不存在", "");
                msgs.add(m);
                return r(200, "", m.id);
            }
            case "/my/getMyMsg": {
                int pub = p.i("publisherId", -1);
                List<Row> l = msgs.stream().filter(m -> m.publisherid == pub).sorted((a, b) -> b.id - a.id).collect(Collectors.toList());
                List<Object> out = new ArrayList<>();
                for (Row m : page(l, p.i("begin", -1), p.i("end", -1))) {
                    User a = users.get(m.accountid);
                    Data d = datas.get(m.dataid);
                    out.add(map("id", m.id, "name", a == null ? "" : a.name, "hyid", a == null ? "" : a.hyid,
                            "headpic", a == null ? "" : a.headpic, "accountid", m.accountid, "publisherid", m.publisherid,
                            "oprate", m.text, "title", d == null ? "" : d.title, "messagedate", m.date,
                            "newflag", m.newflag, "dataid", m.dataid, "classifyid", d == null ? -1 : d.classifyid));
                }
                return r(200, "", out);
            }
            case "/my/clearMyMsg": {
                int acc = p.i("accountId", -1);
                msgs.removeIf(m -> m.publisherid == acc);
                return r(200, "", "");
            }
            case "/my/refreshMsgNewFlag": {
                int pub = p.i("publisherId", -1);
                for (Row m : msgs) if (m.publisherid == pub) m.newflag = 1;
                return r(200, "", "");
            }
            case "/my/getMyNewMsgNum": {
                int pub = p.i("publisherId", -1);
                return r(200, "", Arrays.asList(msgs.stream().filter(m -> m.publisherid == pub && m.newflag == 0).count()));
            }
            case "/my/getMyInfo": {
                User u = users.get(p.i("id", -1));
                if (u == null) return r(300, "用户不存在！", "");
                return r(200, "", map("id", u.id, "name", u.name, "headpic", u.headpic, "hyid", u.hyid, "phonenum", u.phonenum,
                        "sexid", u.sexid, "birthdate", u.birthdate, "address", u.address, "email", u.email));
            }
            case "/my/setMyInfo":
                return setMyInfo(p);
            case "/my/getMyCnt": {
                User u = users.get(p.i("publisherId", -1));
                if (u == null) return r(300, "用户不存在！", "");
                Set<Integer> st = statusSet(p.i("audStatus", -1));
                List<Data> own = datas.values().stream().filter(d -> d.publisherid == u.id && (st == null || st.contains(d.status)))
                        .collect(Collectors.toList());
                return r(200, "", Arrays.asList(map("name", u.name, "hyid", u.hyid, "headpic", u.headpic, "sexid", u.sexid,
                        "favoritecnt", own.stream().mapToInt(d -> d.favoritecnt).sum(),
                        "readcnt", own.stream().mapToInt(d -> d.readcnt).sum(),
                        "zancnt", own.stream().mapToInt(d -> d.zancnt).sum(),
                        "guanzhucnt", follows.stream().filter(f -> f.publisherid == u.id).count())));
            }
            case "/my/getGuanZhu": {
                int acc = p.i("accountId", -1), pub = p.i("publisherId", -1);
                List<Object> out = follows.stream().filter(f -> f.publisherid == pub && (acc <= 0 || f.accountid == acc))
                        .map(f -> map("id", f.id, "accountid", f.accountid, "publisherid", f.publisherid,
                                "guanzhudate", f.date, "newflag", f.newflag)).collect(Collectors.toList());
                return out.isEmpty() ? r(300, "暂无关注", out) : r(200, "", out);
            }
            case "/my/setGuanZhu": {
                int acc = p.i("accountId", -1), pub = p.i("publisherId", -1);
                if (!users.containsKey(acc) || !users.containsKey(pub)) return r(300, "发布者帐户状态异常", "");
                boolean has = follows.removeIf(f -> f.accountid == acc && f.publisherid == pub);
                if (p.i("setFlag", 1) == 1) {
                    Row f = new Row();
                    f.id = next("follow");
                    f.accountid = acc;
                    f.publisherid = pub;
                    f.date = now();
                    follows.add(f);
                } else if (!has) {
                    return r(400, "未关注", "");
                }
                return r(200, "", "");
            }
            case "/my/updateGuanZhuNewFlag": {
                int acc = p.i("accountId", -1), pub = p.i("publisherId", -1);
                for (Row f : follows) if (f.accountid == acc && f.publisherid == pub) f.newflag = p.i("newFlag", 0);
                return r(200, "", "");
            }
            case "/my/getMyGuanZhu": {
                int acc = p.i("accountId", -1);
                List<Row> l = follows.stream().filter(f -> f.accountid == acc).sorted((a, b) -> b.id - a.id).collect(Collectors.toList());
                List<Object> out = new ArrayList<>();
                for (Row f : page(l, p.i("begin", -1), p.i("end", -1))) {
                    User u = users.get(f.publisherid);
                    out.add(map("id", f.id, "publisherid", f.publisherid, "name", u == null ? "" : u.name,
                            "hyid", u == null ? "" : u.hyid, "headpic", u == null ? "" : u.headpic,
                            "guanzhudate", f.date, "newflag", f.newflag));
                }
                return r(200, "", out);
            }
            case "/my/removeMyGuanZhuById": {
                int id = p.i("id", -1);
                return follows.removeIf(f -> f.id == id) ? r(200, "", "") : r(400, "已取消关注", "");
            }
            case "/my/getRecentData": {
                int acc = p.i("accountId", -1);
                List<Row> l = new ArrayList<>();
                for (int k = reads.size() - 1; k >= 0; k--)
                    if (reads.get(k).accountid == acc && datas.containsKey(reads.get(k).dataid)) l.add(reads.get(k));
                List<Object> out = new ArrayList<>();
                for (Row rd : page(l, p.i("begin", -1), p.i("end", -1))) {
                    Data d = datas.get(rd.dataid);
                    Map<String, Object> m = item(d);
                    m.put("accountid", d.publisherid);
                    m.put("readdate", rd.date);
                    out.add(m);
                }
                return r(200, "", out);
            }
            case "/my/clearRecentData": {
                int acc = p.i("accountId", -1);
                reads.removeIf(rd -> rd.accountid == acc);
                return r(200, "", "");
            }
            case "/my/setRead": {
                Data d = datas.get(p.i("dataId", -1));
                int acc = p.i("accountId", -1);
                if (d == null) return r(300, "数据不存在！", "");
                d.readcnt++;
                if (users.containsKey(acc)) {
                    reads.removeIf(rd -> rd.accountid == acc && rd.dataid == d.dataid);
                    Row rd = new Row();
                    rd.accountid = acc;
                    rd.dataid = d.dataid;
                    rd.date = now();
                    reads.add(rd);
                }
                return r(200, "", d.readcnt);
            }
            case "/my/getDataCnt": {
                Data d = datas.get(p.i("dataId", -1));
                Map<String, Object> m = r(d == null ? 300 : 200, d == null ? "数据不存在！" : "", map(
                        "readcnt", d == null ? 0 : d.readcnt, "zancnt", d == null ? 0 : d.zancnt,
                        "favoritecnt", d == null ? 0 : d.favoritecnt, "commentcnt", d == null ? 0 : d.commentcnt));
                m.put("dataType", 0);
                return m;
            }
            case "/my/setFavorite": {
                int acc = p.i("accountId", -1);
                Data d = datas.get(p.i("dataId", -1));
                String k = key(acc, p.i("dataId", -1));
                if (p.i("setFlag", 1) == 2) {
                    if (favorites.remove(k) && d != null) d.favoritecnt = Math.max(0, d.favoritecnt - 1);
                    return r(200, "", "");
                }
                if (!users.containsKey(acc)) return r(-501, "帐户状态异常", "");
                if (d == null || d.status != 2) return r(300, "发布者已撤消发布", "");
                if (favorites.add(k)) d.favoritecnt++;
                return r(200, "", "");
            }
            case "/my/getFavorite":
            case "/my/getZan": {
                int acc = p.i("accountId", -1), one = p.i("dataId", -1);
                Set<String> set = path.equals("/my/getZan") ? zans : favorites;
                List<Object> out = datas.keySet().stream().filter(id -> set.contains(key(acc, id)) && (one < 0 || id == one))
                        .map(id -> map("dataid", id)).collect(Collectors.toList());
                return r(200, "", out);
            }
            case "/my/setZan": {
                int acc = p.i("accountId", -1);
                Data d = datas.get(p.i("dataId", -1));
                boolean like = p.i("flag", 1) == 1;
                if (d == null || (like && d.status != 2)) return r(-1, "发布者已撤消发布", "");
                if (acc > 0 && !users.containsKey(acc)) return r(-501, "帐户状态异常", "");
                boolean changed = acc <= 0 || (like ? zans.add(key(acc, d.dataid)) : zans.remove(key(acc, d.dataid)));
                if (changed) d.zancnt = Math.max(0, d.zancnt + (like ? 1 : -1));
                return r(200, "", d.zancnt);
            }
            case "/my/getComment": {
                int id = p.i("dataId", -1);
                List<Row> l = comments.stream().filter(c -> c.dataid == id).sorted((a, b) -> b.id - a.id).collect(Collectors.toList());
                List<Object> out = new ArrayList<>();
                for (Row c : page(l, p.i("begin", -1), p.i("end", -1))) {
                    User u = users.get(c.accountid);
                    out.add(map("id", c.id, "accountid", c.accountid, "name", u == null ? "" : u.name,
                            "hyid", u == null ? "" : u.hyid, "headpic", u == null ? "" : u.headpic,
                            "zannum", c.zannum, "cainum", c.cainum, "commentdate", c.date,
                            "commentcontent", c.text, "status", 0));
                }
                return r(200, "", out);
            }
            case "/my/setComment": {
                User u = users.get(p.i("accountId", -1));
                Data d = datas.get(p.i("dataId", -1));
                if (u == null) return r(-501, "帐户状态异常", "");
                if (d == null || d.status != 2) return r(503, "数据状态异常", "");
                if (p.s("content").trim().isEmpty()) return r(300, "评论内容不能为空", "");
                Row c = new Row();
                c.id = next("comment");
                c.accountid = u.id;
                c.dataid = d.dataid;
                c.text = p.s("content");
                c.date = now();
                comments.add(c);
                d.commentcnt++;
                return r(200, "", Arrays.asList(map("id", c.id, "accountid", u.id,
                        "name", u.name.isEmpty() ? u.hyid : u.name, "hyid", u.hyid, "headpic", u.headpic,
                        "commentdate", c.date, "commentcontent", c.text)));
            }
            case "/my/setCommentZanCai": {
                Row c = find(comments, p.i("commentId", -1));
                if (c == null) return r(300, "评论不存在", "");
                int delta = p.i("oprType", 1) == 2 ? -1 : 1;
                if (p.s("attr").equals("caiNum")) c.cainum = Math.max(0, c.cainum + delta);
                else c.zannum = Math.max(0, c.zannum + delta);
                return r(200, "", "");
            }
            default:
                return r(404, "未知请求：" + path, "");
        }
    }

    private static Row find(List<Row> l, int id) {
        for (Row x : l) if (x.id == id) return x;
        return null;
    }

    private String token(User u) {
        String t = "token:" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (!phone.isEmpty() && u.phonenum.equals(phone)) return u;
        return null;
    }

    /** An account starting with a letter is a hyid, anything else the encoded phone number. */
    private User byAccount(String account) {
        if (account.isEmpty()) return null;
        char c = account.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            for (User u : users.values()) if (u.hyid.equals(account)) return u;
            return null;
        }
        return byPhone(account);
    }

    private Object setData(P p, List<Object> data) {
        P rec = new P(data.isEmpty() ? new LinkedHashMap<>() : Json.object(data.get(0)));
        Data d;
        if (p.s("oprType").equals("insert")) {
            User u = users.get(p.i("publisherId", rec.i("publisherid", -1)));
            if (u == null) return r(-501, "帐户状态异常", "");
            d = new Data();
            d.dataid = next("data");
            d.publisherid = u.id;
            datas.put(d.dataid, d);
            locks.put(d.dataid, p.s("devSign"));
        } else {
            d = datas.get(rec.i("dataid", -1));
            if (d == null) return r(300, "数据不存在！", "");
            int pub = p.i("publisherId", -1);
            if (pub > 0 && pub != d.publisherid) return r(-501, "帐户状态异常", "");
        }
        for (String k : rec.m.keySet()) {
            String v = rec.s(k);
            switch (k) {
                case "title": d.title = v; break;
                case "content": d.content = v; break;
                case "datapic": d.datapic = v; break;
                case "backpicpath": d.backpicpath = v; break;
                case "otherinfo": d.otherinfo = v; break;
                case "titlespan": d.titlespan = v; break;
                case "contentspan": d.contentspan = v; break;
                case "publishdate": d.publishdate = v; break;
                case "duration": if (!v.equals("-1")) d.duration = v; break;
                case "classifyid": if (rec.i(k, -1) >= 0) d.classifyid = rec.i(k, -1); break;
                case "status": if (rec.i(k, -1) >= 0 && rec.i(k, -1) <= 3) setStatus(d, rec.i(k, -1)); break;
                default: break;
            }
        }
        if (d.publishdate.isEmpty()) d.publishdate = now();
        return r(200, "保存成功", d.dataid);
    }

    private Object setMyInfo(P p) {
        User u = users.get(p.i("id", -1));
        if (u == null) return r(300, "用户不存在！", "");
        String v = p.s("value").trim();
        switch (p.s("property")) {
            case "name": u.name = v; break;
            case "hyid":
                if (v.isEmpty() || !Character.isLetter(v.charAt(0))) return r(300, "会员号须以字母开头！", "");
                for (User o : users.values()) if (o != u && o.hyid.equals(v)) return r(300, "该会员号已被使用！", "");
                u.hyid = v;
                break;
            case "phonenum":
                if (v.isEmpty()) return r(300, "手机号不能为空！", "");
                User o = byPhone(v);
                if (o != null && o != u) return r(300, "该手机号已被使用！", "");
                u.phonenum = v;
                break;
            case "passwd": u.passwd = p.s("value"); break;
            case "sexid": u.sexid = p.i("value", 0); break;
            case "birthdate": u.birthdate = v; break;
            case "address": u.address = v; break;
            case "email": u.email = v; break;
            default: return r(300, "未知的修改项！", "");
        }
        return r(200, "修改成功！", "");
    }
}
