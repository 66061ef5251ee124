// Part of the stand-in for the app's .ashx backend: its state (loaded from data.json, then kept in
// memory while the server runs) and one method per endpoint. Every public entry is synchronized.
package backend;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

	private static final int PAGE_SIZE = 10;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** Picture answered by the share endpoints for an item that has none of its own. */
	private static final String SHARE_PICTURE = "share.png";

	private final List<JSONObject> members, notices, courseIntros, coursePlans, works, userWorks,
			feelings, feed, videoTypes, videos, forums, posts, comments, products, clubs;
	private final JSONObject teacher;
	/** "memberId|planId|date" of every check-in taken. */
	private final Set<String> checkIns = new HashSet<>();
	/** Uploaded files by the name they are served under at /media/. */
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<JSONObject> statuses = new ArrayList<>();
	private int uploadCount;

	Store(JSONObject d) throws JSONException {
		members = list(d, "members");
		notices = list(d, "notices");
		courseIntros = list(d, "courseIntros");
		coursePlans = list(d, "coursePlans");
		works = list(d, "works");
		userWorks = list(d, "userWorks");
		feelings = list(d, "feelings");
		feed = list(d, "feed");
		videoTypes = list(d, "videoTypes");
		videos = list(d, "videos");
		forums = list(d, "forums");
		posts = list(d, "posts");
		comments = list(d, "comments");
		products = list(d, "products");
		clubs = list(d, "clubs");
		teacher = d.optJSONObject("teacher") != null ? d.getJSONObject("teacher") : new JSONObject();
	}

	private static List<JSONObject> list(JSONObject d, String key) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = d.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	synchronized byte[] uploaded(String name) {
		return uploads.get(name);
	}

	/** Answers /&lt;name&gt;.ashx (name lower-cased, without ".ashx"); null when there is no such handler. */
	synchronized JSONObject call(String name, Request r) throws JSONException {
		switch (name) {
		case "login": return login(r);
		case "register": return register(r);
		case "updatepwd": return updatePwd(r);
		case "updatestudent": return updateStudent(r);
		case "uploadpicture": return uploadPicture(r);
		case "addcoursecheckin": return checkIn(r);
		case "getworkinfo": return workInfo(r);
		case "adduserwork": return addUserWork(r);
		case "getcompletedwork": return completedWork(r);
		case "getbulletinboardlist": return ok(array(notices, this::notice, r));
		case "getcourseintrlist": return ok(array(courseIntros, this::courseIntro, r));
		case "getcourseplanlist": return paged(array(coursePlans, this::coursePlan, r), r);
		case "getteacherintr": return ok(new JSONObject().put("T_Content", s(teacher, "T_Content"))
				.put("T_Picture", url(r, s(teacher, "T_Picture"))));
		case "getanavideo": return paged(array(feed, this::feedItem, r), r);
		case "getstudentsfeellist": return paged(array(feelings, this::feeling, r), r);
		case "getvideotypelist": return paged(array(videoTypes, this::videoType, r), r);
		case "getvideolist": return videoList(r);
		case "getforumcommunitylist": return ok(array(forums, this::forum, r));
		case "getclublist": return ok(array(clubs, this::club, r));
		case "getcontactgroup": return contactGroups(r);
		case "checkclub": return checkClub(r);
		case "getcontactlist": return ok(contacts(members, r));
		case "getcontacts": return clubContacts(r);
		case "postsshare": return postShare(r);
		case "anainfoshare": return feelingShare(r);
		case "seascloudsservices": return services(r);
		default: return null;
		}
	}

	private JSONObject services(Request r) throws JSONException {
		switch (r.p("t")) {
		case "GetForumPostsList": return paged(array(posts, this::post, r), r);
		case "GetCommentList": return commentList(r);
		case "AddComment": return addComment(r);
		case "AddPosts": return addPost(r);
		case "GetProductList": return paged(array(products, this::product, r), r);
		default: return fail("未知的操作");
		}
	}

	// ---- account ----

	private JSONObject login(Request r) throws JSONException {
		String name = r.p("loginName").trim();
		String password = r.p("password");
		for (JSONObject m : members) {
			boolean byPhone = name.equals(s(m, "S_Phone"));
			boolean byEmail = !name.isEmpty() && name.equalsIgnoreCase(s(m, "S_Email"));
			if ((byPhone || byEmail) && !name.isEmpty() && password.equals(s(m, "S_Password"))) {
				return ok(new JSONObject()
						.put("ID", s(m, "ID"))
						.put("S_RealName", s(m, "S_RealName"))
						.put("S_Picture", url(r, s(m, "S_Picture")))
						.put("S_Company", s(m, "S_Company"))
						.put("S_Jobs", s(m, "S_Jobs"))
						.put("S_Phone", s(m, "S_Phone"))
						.put("S_Email", s(m, "S_Email"))
						.put("S_Level", s(m, "S_Level"))
						.put("IsFounding", s(m, "IsFounding")));
			}
		}
		return fail("账号或密码错误");
	}

	private JSONObject register(Request r) throws JSONException {
		String[] keys = {"realName", "company", "jobs", "phone", "email", "password"};
		for (String k : keys) {
			if (r.p(k).trim().isEmpty()) {
				return fail("请填写完整的注册信息");
			}
		}
		String phone = r.p("phone").trim();
		String email = r.p("email").trim();
		for (JSONObject m : members) {
			if (phone.equals(s(m, "S_Phone"))) {
				return fail("该手机号已注册");
			}
			if (email.equalsIgnoreCase(s(m, "S_Email"))) {
				return fail("该邮箱已注册");
			}
		}
		String name = r.p("realName").trim();
		members.add(new JSONObject()
				.put("ID", nextId(members))
				.put("S_RealName", name)
				.put("S_Company", r.p("company").trim())
				.put("S_Jobs", r.p("jobs").trim())
				.put("S_Phone", phone)
				.put("S_Email", email)
				.put("S_Password", r.p("password"))
				.put("S_Picture", "")
				.put("S_Level", "0")
				.put("IsFounding", "0"));
		return ok().put("msg", "注册成功");
	}

	private JSONObject updatePwd(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		if (!s(m, "S_Password").equals(r.p("opwd"))) {
			return fail("原密码错误");
		}
		if (r.p("npwd").isEmpty()) {
			return fail("新密码不能为空");
		}
		m.put("S_Password", r.p("npwd"));
		return ok().put("msg", "密码修改成功");
	}

	private JSONObject updateStudent(Request r) throws JSONException {
		JSONObject content;
		try {
			content = new JSONObject(r.p("content"));
		} catch (JSONException e) {
			return fail("参数错误");
		}
		JSONObject m = find(members, s(content, "ID"));
		if (m == null) {
			return fail("用户不存在");
		}
		String name = s(content, "S_RealName").trim();
		if (!name.isEmpty()) {
			m.put("S_RealName", name);
		}
		for (String k : new String[] {"S_Company", "S_Jobs"}) {
			String v = s(content, k).trim();
			if (!v.isEmpty()) {
				m.put(k, v);
			}
		}
		return ok().put("msg", "信息修改成功");
	}

	private JSONObject uploadPicture(Request r) throws JSONException {
		JSONObject m = find(members, r.p("upid"));
		if (m == null) {
			return fail("用户不存在");
		}
		Request.Upload pic = r.file("pic");
		if (pic == null || pic.bytes.length == 0) {
			return fail("请选择图片");
		}
		String name = store(pic, "avatar-" + s(m, "ID") + "-");
		m.put("S_Picture", name);
		return ok(url(r, name));
	}

	// ---- course actions ----

	private JSONObject openPlan() {
		for (JSONObject p : coursePlans) {
			if (p.optInt("CP_State") == 4) {
				return p;
			}
		}
		return null;
	}

	private JSONObject checkIn(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		JSONObject plan = openPlan();
		if (plan == null) {
			return fail("当前没有可以签到的课程");
		}
		String key = s(m, "ID") + "|" + s(plan, "ID") + "|" + LocalDate.now();
		if (!checkIns.add(key)) {
			return fail("今天已经签过到了");
		}
		return ok().put("msg", "签到成功");
	}

	private JSONObject workInfo(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		JSONObject plan = openPlan();
		JSONObject work = null;
		for (JSONObject w : works) {
			if (plan != null && s(w, "CPID").equals(s(plan, "ID"))) {
				work = w;
				break;
			}
		}
		if (work == null) {
			return fail("当前没有作业");
		}
		JSONObject done = userWork(s(m, "ID"), s(work, "ID"));
		return ok(job(work, done == null ? "" : s(done, "UserWork"), s(work, "CreateDate")));
	}

	private JSONObject addUserWork(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		JSONObject work = find(works, r.p("wid"));
		if (work == null) {
			return fail("作业不存在");
		}
		JSONObject plan = openPlan();
		if (plan == null || !s(plan, "ID").equals(s(work, "CPID"))) {
			return fail("该作业已截止提交");
		}
		String text = r.p("userWork").trim();
		if (text.isEmpty()) {
			return fail("作业内容不能为空");
		}
		JSONObject old = userWork(s(m, "ID"), s(work, "ID"));
		if (old != null) {
			userWorks.remove(old);
		}
		userWorks.add(0, new JSONObject().put("SID", s(m, "ID")).put("WID", s(work, "ID"))
				.put("UserWork", text).put("CreateDate", now()));
		return ok().put("msg", "作业已提交");
	}

	private JSONObject completedWork(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		String cpid = r.p("cpid").trim();
		JSONArray data = new JSONArray();
		for (JSONObject uw : userWorks) {
			JSONObject work = find(works, s(uw, "WID"));
			if (work != null && s(uw, "SID").equals(s(m, "ID"))
					&& (cpid.isEmpty() || cpid.equals(s(work, "CPID")))) {
				data.put(job(work, s(uw, "UserWork"), s(uw, "CreateDate")));
			}
		}
		return ok(data);
	}

	private JSONObject userWork(String sid, String wid) {
		for (JSONObject uw : userWorks) {
			if (s(uw, "SID").equals(sid) && s(uw, "WID").equals(wid)) {
				return uw;
			}
		}
		return null;
	}

	private JSONObject job(JSONObject work, String userWork, String createDate) throws JSONException {
		JSONObject plan = find(coursePlans, s(work, "CPID"));
		return new JSONObject()
				.put("ID", s(work, "ID"))
				.put("CourseName", plan == null ? "" : s(plan, "CourseName"))
				.put("Title", s(work, "Title"))
				.put("Explain", s(work, "Explain"))
				.put("StartTime", s(work, "StartTime"))
				.put("EndTime", s(work, "EndTime"))
				.put("CreateDate", createDate)
				.put("UserWork", userWork);
	}

	// ---- content lists ----

	private JSONObject notice(JSONObject n, Request r) throws JSONException {
		return copy(n, "ID", "BB_Title", "BB_Content").put("BB_Picture", url(r, s(n, "BB_Picture")));
	}

	private JSONObject courseIntro(JSONObject c, Request r) throws JSONException {
		return copy(c, "ID", "CI_Title", "CI_Price", "CI_ClassHour", "CI_LectureObject", "CI_Content", "CI_Outline");
	}

	private JSONObject coursePlan(JSONObject p, Request r) throws JSONException {
		return copy(p, "ID", "CourseName", "CP_CourseDate", "CP_CourseTime", "CP_Address")
				.put("CP_State", p.optInt("CP_State"));
	}

	private JSONObject feeling(JSONObject f, Request r) throws JSONException {
		return copy(f, "ID", "SF_Content", "SF_Student");
	}

	private JSONObject feedItem(JSONObject item, Request r) throws JSONException {
		int type = item.optInt("DataType");
		JSONObject ref = find(type == 1 ? feelings : videos, s(item, "Ref"));
		if ((type != 1 && type != 2) || ref == null) {
			return null;
		}
		return new JSONObject().put("ID", s(item, "ID")).put("DataType", type)
				.put("Data", type == 1 ? feeling(ref, r) : video(ref, r));
	}

	private JSONObject videoType(JSONObject t, Request r) throws JSONException {
		return copy(t, "ID", "VT_Name").put("VT_Picture", url(r, s(t, "VT_Picture")));
	}

	private JSONObject video(JSONObject v, Request r) throws JSONException {
		JSONObject type = find(videoTypes, s(v, "VTID"));
		return copy(v, "ID", "TV_Title", "TV_CreateDate", "VTID")
				.put("TV_Picture", url(r, s(v, "TV_Picture")))
				.put("TV_Video", url(r, s(v, "TV_Video")))
				.put("VT_Name", type == null ? "" : s(type, "VT_Name"));
	}

	private JSONObject videoList(Request r) throws JSONException {
		String vtid = r.p("vtid").trim();
		List<JSONObject> chosen = new ArrayList<>();
		for (JSONObject v : videos) {
			if (vtid.isEmpty() || vtid.equals(s(v, "VTID"))) {
				chosen.add(v);
			}
		}
		return paged(array(chosen, this::video, r), r);
	}

	private JSONObject forum(JSONObject f, Request r) throws JSONException {
		JSONArray children = new JSONArray();
		JSONArray in = f.optJSONArray("children");
		for (int i = 0; in != null && i < in.length(); i++) {
			children.put(copy(in.getJSONObject(i), "id", "name"));
		}
		return copy(f, "id", "name").put("children", children);
	}

	private JSONObject product(JSONObject p, Request r) throws JSONException {
		JSONArray images = new JSONArray();
		JSONArray in = p.optJSONArray("ImageList");
		for (int i = 0; in != null && i < in.length(); i++) {
			images.put(url(r, in.getString(i)));
		}
		return copy(p, "ID", "Name").put("Picture", url(r, s(p, "Picture"))).put("ImageList", images);
	}

	// ---- forum ----

	private JSONObject post(JSONObject p, Request r) throws JSONException {
		JSONObject author = find(members, s(p, "SID"));
		return copy(p, "ID", "Title", "Content", "CreateDate")
				.put("Picture", url(r, s(p, "Picture")))
				.put("Author", author == null ? "" : s(author, "S_RealName"));
	}

	private JSONObject comment(JSONObject c, Request r) throws JSONException {
		JSONObject author = find(members, s(c, "SID"));
		return copy(c, "ID", "Content", "CreateDate")
				.put("Picture", author == null ? "" : url(r, s(author, "S_Picture")))
				.put("Author", author == null ? "" : s(author, "S_RealName"));
	}

	private JSONObject commentList(Request r) throws JSONException {
		String fpid = r.p("fpid");
		if (find(posts, fpid) == null) {
			return fail("帖子不存在");
		}
		List<JSONObject> chosen = new ArrayList<>();
		for (JSONObject c : comments) {
			if (fpid.equals(s(c, "FPID"))) {
				chosen.add(c);
			}
		}
		return paged(array(chosen, this::comment, r), r);
	}

	private JSONObject addComment(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		JSONObject p = find(posts, r.p("fpid"));
		if (p == null) {
			return fail("帖子不存在");
		}
		String content = r.p("content").trim();
		if (content.isEmpty()) {
			return fail("评论内容不能为空");
		}
		comments.add(0, new JSONObject().put("ID", nextId(comments)).put("FPID", s(p, "ID"))
				.put("SID", s(m, "ID")).put("Content", content).put("CreateDate", now()));
		return ok().put("msg", "评论成功");
	}

	private JSONObject addPost(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		String title = r.p("title").trim();
		String content = r.p("content").trim();
		if (title.isEmpty() || content.isEmpty()) {
			return fail("标题和内容不能为空");
		}
		String id = nextId(posts);
		Request.Upload pic = r.file("pic");
		String picture = pic == null || pic.bytes.length == 0 ? "" : store(pic, "post-" + id + "-");
		posts.add(0, new JSONObject().put("ID", id).put("SID", s(m, "ID")).put("Title", title)
				.put("Content", content).put("CreateDate", now()).put("Picture", picture));
		return ok().put("msg", "帖子已提交审核，请耐心等待");
	}

	// ---- clubs and contacts ----

	private JSONObject club(JSONObject c, Request r) throws JSONException {
		return copy(c, "ID", "ClubName");
	}

	/** The clubs the member (sid) belongs to. */
	private JSONObject contactGroups(Request r) throws JSONException {
		JSONObject m = find(members, r.p("sid"));
		if (m == null) {
			return fail("用户不存在");
		}
		return ok(array(clubs, (c, q) -> clubMembers(c).contains(m) ? club(c, q) : null, r));
	}

	private JSONObject checkClub(Request r) throws JSONException {
		JSONObject c = find(clubs, r.p("cid"));
		if (c == null) {
			return fail("俱乐部不存在");
		}
		return ok(clubMembers(c).contains(find(members, r.p("sid"))) ? 1 : 0);
	}

	private JSONObject clubContacts(Request r) throws JSONException {
		JSONObject c = find(clubs, r.p("cid"));
		if (c == null) {
			return fail("群组不存在");
		}
		return ok(contacts(clubMembers(c), r));
	}

	private List<JSONObject> clubMembers(JSONObject club) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray ids = club.optJSONArray("Members");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject m = find(members, ids.getString(i));
			if (m != null) {
				out.add(m);
			}
		}
		return out;
	}

	private JSONArray contacts(List<JSONObject> list, Request r) throws JSONException {
		List<JSONObject> sorted = new ArrayList<>(list);
		sorted.sort(Comparator.comparing(m -> pinyinOf(s(m, "S_RealName"))));
		JSONArray out = new JSONArray();
		for (JSONObject m : sorted) {
			out.put(copy(m, "ID", "S_RealName", "S_Company", "S_Jobs", "S_Phone")
					.put("S_Picture", url(r, s(m, "S_Picture")))
					.put("S_PinYin", pinyinOf(s(m, "S_RealName"))));
		}
		return out;
	}

	/** The name in toneless pinyin, e.g. "zhangwei"; other characters are kept. */
	private static String pinyinOf(String name) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			try {
				String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
				sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(Character.toLowerCase(c)));
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}

	// ---- sharing ----

	private JSONObject postShare(Request r) throws JSONException {
		return sharePicture(find(posts, r.p("pid")), "帖子不存在", r);
	}

	private JSONObject feelingShare(Request r) throws JSONException {
		return sharePicture(find(feelings, r.p("aid")), "内容不存在", r);
	}

	/** The item's own picture, or the common share picture when it has none. */
	private JSONObject sharePicture(JSONObject item, String missing, Request r) throws JSONException {
		if (item == null) {
			return fail(missing);
		}
		String pic = s(item, "Picture");
		return ok(url(r, pic.isEmpty() ? SHARE_PICTURE : pic));
	}

	/** Stand-in for the Weibo status upload: stores the text and picture. A reply with "error" is a bad request. */
	synchronized JSONObject weiboUpload(Request r) throws JSONException {
		// Unlike Weibo's statuses/upload, which refuses a call without a valid access token, this
		// stub reads no token and needs only a non-empty status and a non-empty pic part.
		String status = r.p("status");
		Request.Upload pic = r.file("pic");
		if (status.isEmpty() || pic == null || pic.bytes.length == 0) {
			return new JSONObject().put("error", "status and pic are required").put("error_code", 10016);
		}
		// Ids count up from 1 in this stub's own memory, while Weibo assigns its own large ids;
		// nothing is posted anywhere, and the status only lives in the statuses list until the
		// server stops.
		long id = statuses.size() + 1;
		String name = store(pic, "weibo-" + id + "-");
		// created_at is in this stub's yyyy-MM-dd HH:mm form rather than Weibo's weekday-first
		// form with a time zone offset, original_pic points at this server's /media/ copy, and the
		// reply leaves out the user object and the other fields Weibo returns.
		JSONObject reply = new JSONObject().put("id", id).put("idstr", String.valueOf(id))
				.put("created_at", now()).put("text", status).put("original_pic", url(r, name));
		statuses.add(reply);
		return reply;
	}

	// ---- helpers ----

	private interface Mapper {
		JSONObject map(JSONObject item, Request r) throws JSONException;
	}

	private static JSONArray array(List<JSONObject> items, Mapper mapper, Request r) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject item : items) {
			JSONObject o = mapper.map(item, r);
			if (o != null) {
				out.put(o);
			}
		}
		return out;
	}

	/** One page of 10 (pages numbered from 1), with total = the number of pages. */
	private static JSONObject paged(JSONArray all, Request r) throws JSONException {
		int page;
		try {
			page = Math.max(1, Integer.parseInt(r.p("page").trim()));
		} catch (NumberFormatException e) {
			page = 1;
		}
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) {
			data.put(all.get(i));
		}
		return ok(data).put("total", (all.length() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("ret", 1).put("msg", "");
	}

	private static JSONObject ok(Object data) throws JSONException {
		return ok().put("data", data);
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("ret", 0).put("msg", msg);
	}

	/** A string field, "" when absent or null. */
	private static String s(JSONObject o, String key) {
		return o.has(key) && !o.isNull(key) ? o.optString(key, "") : "";
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : keys) {
			out.put(k, s(from, k));
		}
		return out;
	}

	private static JSONObject find(List<JSONObject> list, String id) {
		for (JSONObject o : list) {
			if (!id.isEmpty() && id.equals(s(o, "ID"))) {
				return o;
			}
		}
		return null;
	}

	private static String nextId(List<JSONObject> list) {
		int max = 0;
		for (JSONObject o : list) {
			try {
				max = Math.max(max, Integer.parseInt(s(o, "ID")));
			} catch (NumberFormatException ignored) {
				// non-numeric ids do not take part
			}
		}
		return String.valueOf(max + 1);
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** An absolute URL for a file name under /media/; "" stays "". */
	private static String url(Request r, String name) {
		if (name.isEmpty() || name.startsWith("http://") || name.startsWith("https://")) {
			return name;
		}
		return r.base + "/media/" + name;
	}

	/** Keeps an uploaded picture in memory, served at /media/&lt;returned name&gt;. */
	private String store(Request.Upload file, String prefix) {
		String ext = ".jpg";
		String fileName = file.fileName == null ? "" : file.fileName.toLowerCase();
		for (String e : new String[] {".png", ".jpg", ".jpeg", ".gif"}) {
			if (fileName.endsWith(e)) {
				ext = e;
			}
		}
		String name = prefix + (++uploadCount) + ext;
		uploads.put(name, file.bytes);
		return name;
	}
}
