package site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class SiteServerTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    private HttpServer m_server;
    private String m_site;
    private int m_code;

    @Before
    public void setUp() throws IOException {
        m_server = SiteServer.start(0, m_folder.getRoot().toPath());
        m_site = "http://localhost:" + m_server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    @Test
    public void loginGivesOneUserPerSocialToken() throws IOException {
        String[] a = get("/mauth.php?token=fbA&ver=1&frc=yes&referer=empty").split("\\|");
        assertEquals("TOKEN", a[0]);
        assertEquals("fbok", a[2]);
        assertTrue(a[1].split("\\.")[1].matches("\\d+"));
        assertEquals(a[1], get("/mauth.php?token=fbA&ver=1").split("\\|")[1]);
        assertEquals(a[1], get("/mauth.php?ourtoken=" + a[1] + "&ver=1").split("\\|")[1]);
        String[] b = get("/mauth.php?itoken=instB").split("\\|");
        assertEquals("instok", b[2]);
        assertEquals(b[1], get("/mauth.php?itoken=instB").split("\\|")[1]);
        assertNotEquals(a[1].split("\\.")[1], b[1].split("\\.")[1]);
        assertTrue(get("/mauth.php?ver=1&frc=yes").contains("ERROR"));
        assertTrue(get("/mauth.php?ourtoken=x.9.y").contains("ERROR"));
    }

    @Test
    public void uploadThenFeedShowsTheItem() throws Exception {
        String token = login("fbA");
        assertEquals(403, upload("nobody", "false", "x", 300, 150));
        assertEquals("[]", get("/mphoto_2.php?token=nobody&order=Latest&type=My+photos"));
        assertEquals(200, upload(token, "true", "Café & sun", 300, 150));
        JSONObject o = feed(token, "Latest", "My photos").getJSONObject(0);
        for (String key : new String[] {"sm", "small", "full", "caption", "likes_count", "when", "owner_name",
                "owner_pic", "object_id", "owner_id", "voted"})
            assertTrue(key, o.has(key));
        assertEquals("Café & sun", o.getString("caption"));
        assertEquals(token.split("\\.")[1], o.getString("owner_id"));
        assertEquals(0, o.getInt("voted"));
        BufferedImage small = ImageIO.read(new URL(o.getString("small")));
        assertEquals(200, small.getWidth());
        assertEquals(300, ImageIO.read(new URL(o.getString("full"))).getWidth());
        assertEquals(50, ImageIO.read(new URL(o.getString("owner_pic"))).getWidth());
        // the sms share answers a short link to the full image
        upload(token, "sms", null, 40, 40);
        assertEquals(40, ImageIO.read(new URL(m_last)).getWidth());
        JSONArray two = feed(token, "Latest", "My photos");
        assertEquals(2, two.length());
        assertTrue(two.getJSONObject(1).has("voted"));
    }

    @Test
    public void likesCountOnceAndRatingAtThirdLike() throws Exception {
        String owner = login("fbOwner");
        String voter = login("fbVoter");
        for (int i = 0; i < 4; i++) upload(owner, "true", "p" + i, 10, 10);
        assertEquals("OK", vote(voter, 1, 1));
        assertEquals("OK", vote(voter, 1, 1));
        assertEquals(0, feed(voter, "Latest", "Friends' photos").length());
        Files.writeString(m_folder.getRoot().toPath().resolve("friends.txt"),
                owner.split("\\.")[1] + " " + voter.split("\\.")[1] + "\n");
        JSONObject p1 = byId(feed(voter, "Latest", "Friends' photos"), "1");
        assertEquals(1, p1.getInt("likes_count"));
        assertEquals(1, p1.getInt("voted"));
        assertEquals("OK", vote(voter, 1, 4));
        assertEquals(1, byId(feed(voter, "Latest", "Friends' photos"), "1").getInt("likes_count"));
        assertEquals("OK", vote(voter, 1, 3));
        p1 = byId(feed(voter, "Latest", "Friends' photos"), "1");
        assertEquals(0, p1.getInt("likes_count"));
        assertEquals(2, p1.getInt("voted"));
        assertEquals("OK", vote(voter, 2, 1));
        assertEquals("OK x1R", vote(voter, 3, 1));
        assertEquals("OK", vote(voter, 3, 1));
        assertEquals("OK", vote(voter, 4, 1));
        assertEquals(403, code("/mvote.php?token=bad&object=1&vote=1&owner=1"));
    }

    @Test
    public void feedFiltersByTypeAndSortsByOrder() throws Exception {
        String me = login("fbMe");
        String friend = login("fbFriend");
        String stranger = login("fbStranger");
        Files.writeString(m_folder.getRoot().toPath().resolve("friends.txt"),
                friend.split("\\.")[1] + " " + me.split("\\.")[1] + "\n");
        upload(me, "true", "mine", 10, 10);          // 1
        upload(friend, "true", "old", 10, 10);       // 2
        upload(friend, "public", "new", 10, 10);     // 3
        upload(friend, "false", "private", 10, 10);  // 4
        upload(stranger, "public", "other", 10, 10); // 5
        vote(me, 2, 1);
        vote(stranger, 2, 1);
        vote(friend, 3, 1);
        assertEquals("[1]", ids(feed(me, "Latest", "My photos")));
        assertEquals("[3, 2]", ids(feed(me, "Latest", "Friends' photos")));
        assertEquals("[2, 3]", ids(feed(me, "Popular", "Friends' photos")));
        assertEquals("[2, 3]", ids(feed(me, "Trending", "Friends' photos")));
        assertEquals(1, feed(me, "Popular", "Friends' photos").getJSONObject(0).getInt("sm"));
    }

    @Test
    public void proxiedHostsGetAvatarsAndFiles() throws IOException {
        login("fbA");
        Path frame = m_folder.getRoot().toPath().resolve("files/downloads.example/a-frames/f1.png");
        Files.createDirectories(frame.getParent());
        Files.write(frame, new byte[] {1, 2, 3});
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", m_server.getAddress().getPort()));
        HttpURLConnection c = (HttpURLConnection) new URL("http://graph.facebook.com/42/picture").openConnection(proxy);
        assertEquals(50, ImageIO.read(c.getInputStream()).getHeight());
        c = (HttpURLConnection) new URL("http://downloads.example/a-frames/f1.png").openConnection(proxy);
        assertEquals(3, c.getInputStream().readAllBytes().length);
        c = (HttpURLConnection) new URL("http://push.example/frames/7.jpg").openConnection(proxy);
        assertEquals(404, c.getResponseCode());
        c = (HttpURLConnection) new URL("http://downloads.example/../../users.tsv").openConnection(proxy);
        assertEquals(404, c.getResponseCode());
    }

    private String m_last;

    private String login(String fb) throws IOException {
        return get("/mauth.php?token=" + fb).split("\\|")[1];
    }

    private String vote(String token, int object, int vote) throws IOException {
        return get("/mvote.php?token=" + token + "&object=" + object + "&vote=" + vote + "&owner=1");
    }

    private JSONArray feed(String token, String order, String type) throws Exception {
        return new JSONArray(get("/mphoto_2.php?token=" + token + "&order=" + order + "&type="
                + URLEncoder.encode(type, "UTF-8") + "&x=480&y=800"));
    }

    private static JSONObject byId(JSONArray a, String id) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("object_id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static String ids(JSONArray a) throws Exception {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length(); i++) b.append(i > 0 ? ", " : "").append(a.getJSONObject(i).getString("object_id"));
        return b.append(']').toString();
    }

    /** Posts a w x h JPEG the way DataUploader does; keeps the reply in m_last. */
    private int upload(String token, String share, String caption, int w, int h) throws IOException {
        File jpg = m_folder.newFile();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("share", share));
        query.add(new BasicNameValuePair("token", token));
        query.add(new BasicNameValuePair("orig", jpg.getAbsolutePath()));
        if (caption != null) query.add(new BasicNameValuePair("caption", caption));
        HttpPost post = new HttpPost(m_site + "/upload-m?" + URLEncodedUtils.format(query, null));
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
        entity.addPart("myFile", new FileBody(jpg));
        post.setEntity(entity);
        HttpResponse response = new DefaultHttpClient().execute(post);
        m_last = EntityUtils.toString(response.getEntity());
        return response.getStatusLine().getStatusCode();
    }

    private int code(String path) throws IOException {
        return ((HttpURLConnection) new URL(m_site + path).openConnection()).getResponseCode();
    }

    private String get(String path) throws IOException {
        try (InputStream in = new URL(m_site + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
