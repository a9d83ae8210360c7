/*
 * StationServer: a stand-in for the station's server, used for running and testing the app here.
 * It answers the REST API (/api/v1/...), serves episode recordings and placeholder images on
 * 127.0.0.1:80 and the endless live MP3 streams on 127.0.0.1:8000. All data is made up, kept in
 * memory and dated relative to today (local time); posted messages and GCM devices live in memory.
 *
 *   Run alone:   java stubs/server/StationServer.java        (as root: it binds port 80)
 *   From tests:  ru.dalterel.StationServer.start();            (idempotent, daemon threads only)
 *   Names:       -Djdk.net.hosts.file=stubs/hosts maps the station's host names to 127.0.0.1.
 *
 * JDK only (com.sun.net.httpserver); the source is UTF-8, so compile it with -encoding UTF-8 (the
 * launcher reads it in the platform encoding: use a UTF-8 locale or -Dfile.encoding=UTF-8).
 */

package ru.dalterel;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class StationServer {

    /** Base of every absolute URL in the data (recordings, images). */
    public static final String SERVER = "http://radio.example";
    public static final int API_PORT = 80;
    public static final int STREAM_PORT = 8000;
    /** The archive runs DAYS_BACK days before today, the schedule DAYS_AHEAD days after it. */
    public static final int DAYS_BACK = 14;
    public static final int DAYS_AHEAD = 3;
    /** Episode starts, in minutes after midnight; each lasts 150 minutes, the last ends at 23:50. */
    static final int[] SLOT_START = {30, 210, 390, 570, 750, 930, 1110, 1290};
    static final int SLOT_MINUTES = 150;
    static final int LAST_END = 23 * 60 + 50;
    public static final int EPISODES_PER_DAY = SLOT_START.length;
    /**
     * Episode ids run from 1 in start order. Today's and later episodes have audio_mp3 null, and
     * so has yesterday's 12:30 episode...
     */
    public static final int NO_RECORD_EPISODE_ID = (DAYS_BACK - 1) * EPISODES_PER_DAY + 4 + 1;
    /** ...and yesterday's 15:30 episode has audio_mp3 "". */
    public static final int EMPTY_RECORD_EPISODE_ID = NO_RECORD_EPISODE_ID + 1;
    /** Live stream paths on port 8000 and their bitrates in kbit/s. */
    public static final String[] STREAMS = {"/rufm.mp3", "/ru64.mp3", "/ru32.mp3", "/ru16.mp3", "/rufm_m.mp3", "/radio.mp3"};
    static final int[] STREAM_KBPS = {128, 64, 32, 16, 128, 128};
    /** A recording is this many 128 kbit/s frames of 417 bytes: about 30 minutes. */
    public static final int RECORD_FRAMES = 68906;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String JSON_TYPE = "application/json; charset=utf-8";

    private static boolean started;
    private static volatile Data data;
    private static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();
    private static final Map<String, Set<String>> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "station-server");
        t.setDaemon(true);
        return t;
    });

    static {
        DEVICES.put("news", Collections.synchronizedSet(new LinkedHashSet<>()));
        DEVICES.put("interviews", Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        start();
        System.out.println("StationServer: API on 127.0.0.1:" + API_PORT + ", streams on 127.0.0.1:" + STREAM_PORT);
        Thread.currentThread().join();
    }

    /** Binds both ports and starts serving; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        if (!"Ж".equals("\u0416")) {
            System.err.println("StationServer: the source was not read as UTF-8, Russian text is garbled;"
                    + " run it with -Dfile.encoding=UTF-8");
        }
        data();
        HttpServer api = null;
        try {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            api = HttpServer.create(new InetSocketAddress(lo, API_PORT), 100);
            HttpServer live = HttpServer.create(new InetSocketAddress(lo, STREAM_PORT), 100);
            api.setExecutor(POOL);
            live.setExecutor(POOL);
            api.createContext("/", ex -> handle(ex, false));
            live.createContext("/", ex -> handle(ex, true));
            // The dispatcher threads inherit daemon status from the thread that starts them.
            HttpServer a = api;
            Thread t = new Thread(() -> {
                a.start();
                live.start();
            }, "station-server-start");
            t.setDaemon(true);
            t.start();
            t.join();
            started = true;
        } catch (IOException e) {
            if (api != null) api.stop(0);
            throw new UncheckedIOException("StationServer: cannot bind 127.0.0.1:" + API_PORT + "/" + STREAM_PORT, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- data

    static final class Program {
        int id;
        String name, description;
        Program(int id, String name, String description) { this.id = id; this.name = name; this.description = description; }
    }
    static final class Person { int id; String firstName, lastName, gender, occupation, bio, fb, tw, vk; }
    static final class Rubric {
        int id;
        String name;
        Rubric(int id, String name) { this.id = id; this.name = name; }
    }
    static final class Episode {
        int id; Program program; LocalDateTime start, end; String theme, audio;
        List<Person> hosts = new ArrayList<>(), guests = new ArrayList<>();
    }
    static final class NewsItem { int id; String title; LocalDateTime published; List<Rubric> rubrics = new ArrayList<>(); }
    static final class Interview {
        int id;
        Episode episode;
        Interview(int id, Episode episode) { this.id = id; this.episode = episode; }
    }
    static final class Data {
        LocalDate day;
        List<Program> programs = new ArrayList<>();
        List<Person> hosts = new ArrayList<>(), guests = new ArrayList<>();
        List<Episode> episodes = new ArrayList<>();
        List<Rubric> rubrics = new ArrayList<>();
        List<NewsItem> news = new ArrayList<>();
        List<Interview> interviews = new ArrayList<>();
    }

    static final String[][] PROGRAMS = {
        {"Ночной эфир", "Музыка и неспешные разговоры для тех, кто не спит."},
        {"Музыка до рассвета", "Редкие записи и любимые песни слушателей."},
        {"Утренний эфир", "Новости, погода и разговоры о главном для тех, кто только проснулся."},
        {"Деловой час", "Экономика, финансы и бизнес: эксперты объясняют, что происходит."},
        {"Открытая студия", "Гости студии отвечают на вопросы ведущих и слушателей."},
        {"Культурный слой", "Театр, кино, книги и выставки: что посмотреть и почитать."},
        {"Наука сегодня", "Учёные рассказывают о новых открытиях простым языком."},
        {"Вечерний разговор", "Спокойная беседа об итогах дня."},
    };
    static final String[][] HOSTS = {
        {"Анна", "Соколова", "f", "Ведущая"}, {"Михаил", "Орлов", "m", "Обозреватель"},
        {"Екатерина", "Белова", "f", "Ведущая"}, {"Дмитрий", "Лебедев", "m", "Музыкальный редактор"},
        {"Ольга", "Кравец", "f", "Ведущая"},
    };
    static final String[][] GUESTS = {
        {"Игорь", "Волков", "m", "Экономист"}, {"Наталья", "Смирнова", "f", "Директор городской библиотеки"},
        {"Сергей", "Павлов", "m", "Врач-кардиолог"}, {"Мария", "Фёдорова", "f", "Режиссёр"},
        {"Алексей", "Никитин", "m", "Тренер по лёгкой атлетике"}, {"Елена", "Морозова", "f", "Астрофизик"},
        {"Павел", "Зайцев", "m", "Писатель"}, {"Татьяна", "Егорова", "f", "Юрист"},
        {"Андрей", "Козлов", "m", "Архитектор"}, {"Ирина", "Васильева", "f", "Музыкант"},
        {"Виктор", "Попов", "m", "Историк"}, {"Светлана", "Новикова", "f", "Психолог"},
        {"Роман", "Григорьев", "m", "Предприниматель"}, {"Юлия", "Степанова", "f", "Журналист"},
    };
    static final String[] THEMES = {
        "Как меняется город", "Личные финансы: с чего начать", "Здоровье сердца", "Новое кино",
        "Подготовка к марафону", "Что мы знаем о чёрных дырах", "Книги, которые стоит прочитать",
        "Права потребителя", "Архитектура жилых кварталов", "Музыка в большом городе",
        "Забытые страницы истории", "Как справиться со стрессом", "Малый бизнес сегодня",
        "Профессия журналиста", "Образование будущего", "Путешествия по стране",
    };
    static final String[] RUBRICS = {"Политика", "Экономика", "Общество", "Культура", "Спорт", "Наука и технологии"};
    /** News titles by id - 1; the first rubric of news id is RUBRICS[(id - 1) % 6]. */
    static final String[] TITLES = {
        "Депутаты обсудили новый закон о местном самоуправлении", "Центробанк сохранил ключевую ставку",
        "В городе открылись пять новых детских площадок", "Филармония объявила программу нового сезона",
        "Городская команда вышла в полуфинал кубка", "Учёные создали материал, который восстанавливается сам",
        "Мэрия представила проект бюджета на следующий год", "Малый бизнес получит налоговые льготы",
        "Волонтёры высадили тысячу деревьев в парке", "В краеведческом музее открылась выставка старинных карт",
        "Юниоры привезли три медали с чемпионата страны", "Студенты запустили собственный спутник",
        "Губернатор встретился с жителями новых районов", "Цены на овощи снизились второй месяц подряд",
        "Поликлиники переходят на электронную запись", "Молодой режиссёр получил главный приз кинофестиваля",
        "На набережной пройдёт городской полумарафон", "Астрономы обнаружили новую комету",
        "Избирательная комиссия назвала дату выборов", "Экспорт зерна вырос на десять процентов",
        "Трамвайную линию продлят до вокзала", "Библиотеки будут работать до полуночи",
        "Хоккейный клуб подписал контракт с новым тренером", "В университете открылась лаборатория робототехники",
        "Совет депутатов утвердил план развития транспорта", "Банки снизили ставки по ипотеке",
        "В выходные в центре ограничат движение", "Театр драмы покажет премьеру по пьесе Чехова",
        "Стадион откроется после реконструкции", "Врачи впервые применили новую методику операций на сердце",
    };
    static final int INTERVIEWS = 25;

    /** The data for today, rebuilt when the date changes. */
    static Data data() {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        Data d = data;
        if (d == null || !d.day.equals(now.toLocalDate())) {
            synchronized (StationServer.class) {
                d = data;
                if (d == null || !d.day.equals(now.toLocalDate())) data = d = build(now);
            }
        }
        return d;
    }

    static Person person(int id, String[] p, String bio, boolean social) {
        Person u = new Person();
        u.id = id;
        u.firstName = p[0];
        u.lastName = p[1];
        u.gender = p[2];
        u.occupation = p[3];
        u.bio = bio;
        u.fb = social ? "http://fb.example/user" + id : "";
        u.tw = social ? "http://tw.example/user" + id : "";
        u.vk = social ? "http://vk.example/user" + id : "";
        return u;
    }

    static Data build(LocalDateTime now) {
        Data d = new Data();
        d.day = now.toLocalDate();
        for (int i = 0; i < PROGRAMS.length; i++) d.programs.add(new Program(i + 1, PROGRAMS[i][0], PROGRAMS[i][1]));
        for (int i = 0; i < HOSTS.length; i++) {
            d.hosts.add(person(i + 1, HOSTS[i], HOSTS[i][3] + ". В эфире радиостанции с " + (2005 + i) + " года.", true));
        }
        for (int i = 0; i < GUESTS.length; i++) {
            d.guests.add(person(101 + i, GUESTS[i], GUESTS[i][3] + ", частый гость наших программ.", i % 3 == 0));
        }
        LocalDate first = d.day.minusDays(DAYS_BACK);
        int id = 1;
        for (int day = 0; day <= DAYS_BACK + DAYS_AHEAD; day++) {
            LocalDateTime midnight = first.plusDays(day).atStartOfDay();
            for (int s = 0; s < EPISODES_PER_DAY; s++, id++) {
                Episode e = new Episode();
                e.id = id;
                e.program = d.programs.get(s);
                e.start = midnight.plusMinutes(SLOT_START[s]);
                e.end = midnight.plusMinutes(s == EPISODES_PER_DAY - 1 ? LAST_END : SLOT_START[s] + SLOT_MINUTES);
                e.theme = THEMES[(id * 7) % THEMES.length];
                // Records are published the day after the broadcast.
                e.audio = id == NO_RECORD_EPISODE_ID || !e.start.toLocalDate().isBefore(d.day) ? null
                        : id == EMPTY_RECORD_EPISODE_ID ? "" : SERVER + "/media/records/" + id + ".mp3";
                e.hosts.add(d.hosts.get(s % d.hosts.size()));
                if (s % 2 == 1) e.hosts.add(d.hosts.get((s + 2) % d.hosts.size()));
                for (int k = 0; k < 1 + id % 3; k++) e.guests.add(d.guests.get((id * 3 + k * 5) % d.guests.size()));
                d.episodes.add(e);
            }
        }
        for (int i = 0; i < RUBRICS.length; i++) d.rubrics.add(new Rubric(i + 1, RUBRICS[i]));
        // Ids grow with the date: the last four are published today before now, the rest two a
        // day going back from yesterday.
        LocalDateTime midnight = d.day.atStartOfDay();
        long sinceMidnight = ChronoUnit.SECONDS.between(midnight, now);
        int today = 4;
        for (int n = 1; n <= TITLES.length; n++) {
            NewsItem it = new NewsItem();
            it.id = n;
            it.title = TITLES[n - 1];
            if (n > TITLES.length - today) {
                it.published = midnight.plusSeconds(sinceMidnight * (n - (TITLES.length - today)) / (today + 1));
            } else {
                int back = (TITLES.length - today - n) / 2 + 1;
                it.published = midnight.minusDays(back).plusMinutes(n % 2 == 0 ? 16 * 60 + 40 : 10 * 60 + 15);
            }
            it.rubrics.add(d.rubrics.get((n - 1) % RUBRICS.length));
            if (n % 4 == 0) it.rubrics.add(d.rubrics.get((n + 1) % RUBRICS.length));
            d.news.add(it);
        }
        // Interviews: the 06:30 and 15:30 episodes of past days, ids growing with the date.
        List<Episode> picks = new ArrayList<>();
        for (int back = DAYS_BACK - 1; back >= 1; back--) {
            for (int s : new int[] {2, 5}) picks.add(d.episodes.get((DAYS_BACK - back) * EPISODES_PER_DAY + s));
        }
        picks = picks.subList(picks.size() - INTERVIEWS, picks.size());
        for (int i = 0; i < picks.size(); i++) d.interviews.add(new Interview(i + 1, picks.get(i)));
        return d;
    }

    // ---------------------------------------------------------------- JSON shapes

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String image(String kind, int id) {
        return SERVER + "/media/images/" + kind + id + ".png";
    }

    static Map<String, Object> userJson(Person u) {
        return obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "occupation", u.occupation,
                "gender", u.gender, "bio", u.bio, "photo", image("user", u.id),
                "resource_uri", "/api/v1/users/" + u.id + "/", "fb", u.fb, "tw", u.tw, "vk", u.vk);
    }

    static List<Object> usersJson(List<Person> users) {
        List<Object> out = new ArrayList<>();
        for (Person u : users) out.add(userJson(u));
        return out;
    }

    static Map<String, Object> programJson(Program p) {
        return obj("id", p.id, "name", p.name, "description", p.description, "resource_uri", "/api/v1/broadcasts/" + p.id + "/");
    }

    static Map<String, Object> rubricJson(Rubric r) {
        return obj("id", r.id, "name", r.name, "resource_uri", "/api/v1/rubrics/" + r.id + "/");
    }

    static Map<String, Object> episodeJson(Episode e) {
        return obj("id", e.id, "resource_uri", "/api/v1/broadcast_episodes/" + e.id + "/",
                "start_at", DATE.format(e.start), "end_at", DATE.format(e.end), "theme", e.theme, "audio_mp3", e.audio,
                "broadcast", programJson(e.program), "hosts", usersJson(e.hosts), "guests", usersJson(e.guests));
    }

    static Map<String, Object> newsJson(NewsItem n) {
        List<Object> rubrics = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (Rubric r : n.rubrics) {
            rubrics.add(rubricJson(r));
            names.append(names.length() == 0 ? "" : ", ").append(r.name);
        }
        return obj("id", n.id, "title", n.title,
                "announce", n.title + ". Подробности — в материале радиостанции.",
                "content", "<p><b>" + n.title + ".</b></p><p>Об этом сообщили корреспонденту радиостанции. "
                        + "Мы продолжаем следить за развитием событий и расскажем о них в ближайших выпусках новостей.</p>"
                        + "<p>Рубрика: <i>" + names + "</i>.</p>",
                "gm_article", n.id % 3 == 0, "is_active", true,
                "preview", n.id % 7 == 0 ? "" : image("news", n.id),
                "preview_description", n.id % 7 == 0 ? "" : "Иллюстрация к новости «" + n.title + "»",
                "preview_source", n.id % 7 == 0 ? "" : "Фото: пресс-служба",
                "published_at", DATE.format(n.published), "resource_uri", "/api/v1/news/" + n.id + "/",
                "shares_count", n.id * 7 % 50, "views_count", 100 + n.id * 37 % 900, "rubrics", rubrics);
    }

    static Map<String, Object> interviewJson(Interview iv) {
        Episode e = iv.episode;
        StringBuilder names = new StringBuilder();
        for (Person g : e.guests) names.append(names.length() == 0 ? "" : ", ").append(g.firstName).append(' ').append(g.lastName);
        Map<String, Object> episode = episodeJson(e);
        return obj("id", iv.id, "resource_uri", "/api/v1/interviews/" + iv.id + "/",
                "announce", names + " в программе «" + e.program.name + "»: " + e.theme + ".",
                "content", "<p><b>— " + e.theme + ": почему об этом стоит говорить именно сейчас?</b></p>"
                        + "<p>— Потому что это касается каждого из нас, и слушатели спрашивают об этом всё чаще.</p>"
                        + "<p><b>— Что бы вы посоветовали нашим слушателям?</b></p>"
                        + "<p>— Не бояться задавать вопросы и искать ответы вместе со специалистами.</p>",
                "show_announce", iv.id % 2 == 0, "is_active", true, "views_count", 50 + iv.id * 53 % 700,
                "shares_count", iv.id * 3 % 40, "photo", image("interview", iv.id), "episode", episode);
    }

    // ---------------------------------------------------------------- JSON text

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(": ");
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(", ");
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) { super(message); }
    }

    /** Parses a flat JSON object whose values are strings, numbers, booleans or null. */
    static final class FlatJson {
        final String s;
        int i;

        FlatJson(String s) { this.s = s; }

        Map<String, String> object() {
            Map<String, String> m = new LinkedHashMap<>();
            ws();
            expect('{');
            ws();
            if (peek() == '}') i++;
            else {
                for (char c = ','; c != '}'; c = next()) {
                    if (c != ',') throw bad();
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(key, value());
                    ws();
                }
            }
            ws();
            if (i != s.length()) throw bad();
            return m;
        }

        String value() {
            char c = peek();
            if (c == '"') return string();
            if (c == '{' || c == '[') throw new BadRequest("ожидается объект без вложенных значений");
            int from = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            if (from == i) throw bad();
            return s.substring(from, i).equals("null") ? null : s.substring(from, i);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = next();
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) {
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                } else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    throw bad();
                }
            }
            return b.toString();
        }

        char peek() {
            if (i >= s.length()) throw bad();
            return s.charAt(i);
        }

        char next() {
            char c = peek();
            i++;
            return c;
        }

        void expect(char c) { if (next() != c) throw bad(); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        BadRequest bad() { return new BadRequest("некорректный JSON"); }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex, boolean streams) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if (streams) {
                int i = Arrays.asList(STREAMS).indexOf(path);
                if (i < 0) notFound(ex);
                else if (!method.equals("GET") && !method.equals("HEAD")) notAllowed(ex, "GET, HEAD");
                else liveStream(ex, STREAM_KBPS[i]);
            } else if (path.startsWith("/api/")) {
                api(ex, method, path);
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                notAllowed(ex, "GET, HEAD");
            } else {
                media(ex, path);
            }
        } catch (BadRequest e) {
            trySendJson(ex, 400, obj("error", e.getMessage()));
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            trySendJson(ex, 500, obj("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static void trySendJson(HttpExchange ex, int code, Object value) {
        try {
            sendJson(ex, code, value);
        } catch (IOException | RuntimeException ignored) {
            // the client went away, or the headers are already out
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) h.set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, JSON_TYPE, toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        sendJson(ex, 404, obj("error", "Не найдено: " + ex.getRequestURI().getRawPath()));
    }

    static void notAllowed(HttpExchange ex, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        sendJson(ex, 405, obj("error", "Метод " + ex.getRequestMethod() + " не поддерживается"));
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static int intParam(Map<String, String> q, String name, int dflt) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) return dflt;
        try {
            int n = Integer.parseInt(v.trim());
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new BadRequest("Неверное значение параметра " + name + ": " + v);
        }
    }

    static LocalDateTime parseDate(String name, String v) {
        String s = v.trim().replace(' ', 'T');
        try {
            return s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
        } catch (DateTimeParseException e) {
            throw new BadRequest("Неверная дата в параметре " + name + ": " + v);
        }
    }

    /** Applies the __gt/__gte/__lt/__lte filters on field to t. */
    static boolean dateMatches(LocalDateTime t, Map<String, String> q, String field) {
        for (String op : new String[] {"gt", "gte", "lt", "lte", ""}) {
            String name = op.isEmpty() ? field : field + "__" + op;
            String v = q.get(name);
            if (v == null) continue;
            int c = t.compareTo(parseDate(name, v));
            boolean ok = op.equals("gt") ? c > 0 : op.equals("gte") ? c >= 0 : op.equals("lt") ? c < 0 : op.equals("lte") ? c <= 0 : c == 0;
            if (!ok) return false;
        }
        return true;
    }

    /** Ids from a comma-separated parameter, or null when the parameter is absent. */
    static Set<String> idSet(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) return null;
        Set<String> ids = new HashSet<>();
        for (String s : v.split(",")) if (!s.trim().isEmpty()) ids.add(s.trim());
        return ids;
    }

    /** Answers one page of items with tastypie-style meta; next keeps the other parameters. */
    static void page(HttpExchange ex, String base, Map<String, String> q, List<Map<String, Object>> items) throws IOException {
        int limit = intParam(q, "limit", 20);
        int offset = intParam(q, "offset", 0);
        int total = items.size();
        int from = Math.min(offset, total);
        // A limit of 0 returns every item and meta reports 0, and no limit is capped, whereas
        // django-tastypie's paginator replaces 0, or a limit above max_limit (1000 by default),
        // with max_limit and reports that value.
        int to = limit == 0 ? total : Math.min(total, from + limit);
        String next = null;
        if (limit > 0 && offset + limit < total) {
            StringBuilder sb = new StringBuilder(base).append("?limit=").append(limit).append("&offset=").append(offset + limit);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String name = decode(pair.indexOf('=') < 0 ? pair : pair.substring(0, pair.indexOf('=')));
                    if (!pair.isEmpty() && !name.equals("limit") && !name.equals("offset")) sb.append('&').append(pair);
                }
            }
            next = sb.toString();
        }
        // The meta has no previous link, unlike django-tastypie's, which also gives previous, null
        // on the first page.
        sendJson(ex, 200, obj("meta", obj("limit", limit, "offset", offset, "next", next, "total_count", total),
                "objects", new ArrayList<>(items.subList(from, to))));
    }

    // ---------------------------------------------------------------- API

    static final Pattern API = Pattern.compile("^/api/v1/([a-z_]+)(?:/([^/]*))?/?$");
    static final Pattern DEVICE = Pattern.compile("^/api/v1/devices/gcm/([a-z_]+)(?:/([^/]*))?/?$");

    static void api(HttpExchange ex, String method, String path) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m = DEVICE.matcher(path);
        if (m.matches()) {
            devices(ex, method, m.group(1), m.group(2) == null || m.group(2).isEmpty() ? null : decode(m.group(2).replace("+", "%2B")));
            return;
        }
        m = API.matcher(path);
        if (!m.matches()) {
            notFound(ex);
            return;
        }
        String resource = m.group(1);
        String id = m.group(2) == null || m.group(2).isEmpty() ? null : decode(m.group(2));
        if (resource.equals("messages") && method.equals("POST") && id == null) {
            postMessage(ex);
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            notAllowed(ex, resource.equals("messages") ? "GET, HEAD, POST" : "GET, HEAD");
            return;
        }
        Data d = data();
        LocalDateTime now = LocalDateTime.now();
        if (resource.equals("today_broadcasts") || resource.equals("current_broadcasts")) {
            List<Object> out = new ArrayList<>();
            for (Episode e : d.episodes) {
                boolean pick = resource.equals("today_broadcasts") ? e.start.toLocalDate().equals(now.toLocalDate())
                        : !e.start.isAfter(now) && e.end.isAfter(now);
                if (pick) out.add(episodeJson(e));
            }
            if (id != null) notFound(ex);
            else sendJson(ex, 200, obj("objects", out));
            return;
        }
        List<Map<String, Object>> items = list(d, resource, id == null ? q : Collections.<String, String>emptyMap());
        if (items == null) {
            notFound(ex);
        } else if (id == null) {
            page(ex, "/api/v1/" + resource + "/", q, items);
        } else {
            for (Map<String, Object> item : items) {
                if (String.valueOf(item.get("id")).equals(id)) {
                    sendJson(ex, 200, item);
                    return;
                }
            }
            notFound(ex);
        }
    }

    /** The filtered, ordered items of a list resource, or null for an unknown resource. */
    static List<Map<String, Object>> list(Data d, String resource, Map<String, String> q) {
        List<Map<String, Object>> out = new ArrayList<>();
        switch (resource) {
            case "broadcast_episodes": {
                Set<String> programs = idSet(q, q.containsKey("broadcast__id") ? "broadcast__id" : "broadcast");
                for (Episode e : d.episodes) {
                    if (dateMatches(e.start, q, "start_at") && dateMatches(e.end, q, "end_at")
                            && (programs == null || programs.contains(String.valueOf(e.program.id)))) {
                        out.add(episodeJson(e));
                    }
                }
                return out;
            }
            case "broadcasts":
                for (Program p : d.programs) out.add(programJson(p));
                return out;
            case "hosts":
                for (Person u : d.hosts) out.add(userJson(u));
                return out;
            case "users":
                for (Person u : d.hosts) out.add(userJson(u));
                for (Person u : d.guests) out.add(userJson(u));
                return out;
            case "rubrics":
                for (Rubric r : d.rubrics) out.add(rubricJson(r));
                return out;
            case "news": {
                Set<String> rubrics = idSet(q, q.containsKey("rubrics__in") ? "rubrics__in" : "rubrics");
                List<NewsItem> news = new ArrayList<>(d.news);
                news.sort(Comparator.comparing((NewsItem n) -> n.published).thenComparingInt(n -> n.id).reversed());
                for (NewsItem n : news) {
                    boolean inRubric = rubrics == null;
                    for (Rubric r : n.rubrics) inRubric |= rubrics != null && rubrics.contains(String.valueOf(r.id));
                    if (inRubric && dateMatches(n.published, q, "published_at")) out.add(newsJson(n));
                }
                return out;
            }
            case "interviews": {
                List<Interview> interviews = new ArrayList<>(d.interviews);
                interviews.sort(Comparator.comparing((Interview i) -> i.episode.start).thenComparingInt(i -> i.id).reversed());
                for (Interview iv : interviews) {
                    if (dateMatches(iv.episode.start, q, "episode__start_at")) out.add(interviewJson(iv));
                }
                return out;
            }
            case "messages":
                out.addAll(MESSAGES); // a synchronized copy
                return out;
            default:
                return null;
        }
    }

    static Map<String, String> body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readNBytes(1 << 20), StandardCharsets.UTF_8).trim();
        if (s.startsWith("{")) return new FlatJson(s).object();
        Map<String, String> form = query(s);
        if (!s.isEmpty() && form.isEmpty()) throw new BadRequest("некорректное тело запроса");
        return form;
    }

    /** The body's fields, or null after answering 400 with {"messages": ...} naming what is wrong. */
    static Map<String, String> fields(HttpExchange ex, String... required) throws IOException {
        Map<String, String> in;
        try {
            in = body(ex);
        } catch (BadRequest e) {
            sendJson(ex, 400, obj("messages", e.getMessage()));
            return null;
        }
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String field : required) {
            String v = in.get(field);
            if (v == null || v.trim().isEmpty()) errors.put(field, "Поле «" + field + "» обязательно.");
        }
        if (errors.isEmpty()) return in;
        sendJson(ex, 400, obj("messages", errors));
        return null;
    }

    static void postMessage(HttpExchange ex) throws IOException {
        Map<String, String> in = fields(ex, "author", "content");
        if (in == null) return;
        int id = MESSAGE_IDS.incrementAndGet();
        String uri = "/api/v1/messages/" + id + "/";
        MESSAGES.add(obj("id", id, "author", in.get("author"), "content", in.get("content"),
                "created_at", DATE.format(LocalDateTime.now()), "resource_uri", uri));
        ex.getResponseHeaders().set("Location", SERVER + uri);
        send(ex, 201, null, new byte[0]);
    }

    static void devices(HttpExchange ex, String method, String list, String id) throws IOException {
        Set<String> ids = DEVICES.get(list);
        if (ids == null) {
            notFound(ex);
            return;
        }
        String base = "/api/v1/devices/gcm/" + list + "/";
        if (id == null && method.equals("POST")) {
            Map<String, String> in = fields(ex, "registration_id");
            if (in == null) return;
            String reg = in.get("registration_id");
            ids.add(reg);
            ex.getResponseHeaders().set("Location", SERVER + base + reg + "/");
            send(ex, 201, null, new byte[0]);
        } else if (id != null && method.equals("DELETE")) {
            if (ids.remove(id)) send(ex, 204, null, new byte[0]);
            else notFound(ex);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            List<Map<String, Object>> items = new ArrayList<>();
            synchronized (ids) {
                for (String reg : ids) items.add(obj("registration_id", reg, "resource_uri", base + reg + "/"));
            }
            if (id == null) {
                page(ex, base, query(ex.getRequestURI().getRawQuery()), items);
            } else if (ids.contains(id)) {
                sendJson(ex, 200, obj("registration_id", id, "resource_uri", base + id + "/"));
            } else {
                notFound(ex);
            }
        } else {
            notAllowed(ex, id == null ? "GET, HEAD, POST" : "GET, HEAD, DELETE");
        }
    }

    // ---------------------------------------------------------------- media

    static final Pattern RECORD = Pattern.compile("^/media/records/(\\d+)\\.mp3$");
    static final Pattern IMAGE = Pattern.compile("^/media/images/(user|news|interview|program)(\\d+)\\.png$");
    static final Pattern SEGMENT = Pattern.compile("^/media/hls/(\\d+)\\.mp3$");
    static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    static final int[] PALETTE = {0x5b8def, 0xef8d5b, 0x6cc08b, 0xc06cb5, 0xd9c24a, 0x4ac2d9, 0x9a9a9a, 0xe0607e};

    static void media(HttpExchange ex, String path) throws IOException {
        Matcher m = RECORD.matcher(path);
        if (m.matches()) {
            for (Episode e : data().episodes) {
                if ((SERVER + path).equals(e.audio)) {
                    recording(ex, RECORD_FRAMES);
                    return;
                }
            }
        } else if ((m = IMAGE.matcher(path)).matches()) {
            send(ex, 200, "image/png", png(m.group(1) + Integer.parseInt(m.group(2))));
            return;
        } else if (path.equals("/rufm.m3u8")) {
            // A live HLS playlist of 10-second MP3 segments, moving on every 10 seconds.
            long seq = System.currentTimeMillis() / 10000;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:");
            sb.append(seq).append('\n');
            for (long i = seq; i < seq + 3; i++) sb.append("#EXTINF:10.0,\n/media/hls/").append(i).append(".mp3\n");
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.US_ASCII));
            return;
        } else if (SEGMENT.matcher(path).matches()) {
            recording(ex, 383);
            return;
        }
        notFound(ex);
    }

    /** One silent mono MPEG audio frame: MPEG-1 Layer III at 44.1 kHz, or MPEG-2 at 22.05 kHz below 32 kbit/s. */
    static byte[] frame(int kbps) {
        boolean mpeg1 = kbps >= 32;
        byte[] f = new byte[mpeg1 ? 144000 * kbps / 44100 : 72000 * kbps / 22050];
        int index = 0;
        int[] table = mpeg1 ? MPEG1_KBPS : MPEG2_KBPS;
        for (int i = 0; i < table.length; i++) if (table[i] == kbps) index = i;
        f[0] = (byte) 0xFF;
        f[1] = (byte) (mpeg1 ? 0xFB : 0xF3);
        f[2] = (byte) (index << 4);
        f[3] = (byte) 0xC4;
        return f;
    }

    static byte[] frames(int kbps, int count) {
        byte[] f = frame(kbps);
        byte[] out = new byte[f.length * count];
        for (int i = 0; i < count; i++) System.arraycopy(f, 0, out, i * f.length, f.length);
        return out;
    }

    /** A finite 128 kbit/s body of the given number of frames, made on the fly; honours a single byte Range. */
    static void recording(HttpExchange ex, int frameCount) throws IOException {
        byte[] block = frames(128, 100);
        long total = (long) frameCount * (block.length / 100);
        long from = 0;
        long to = total - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) {
                    from = Math.max(0, total - Long.parseLong(r[1]));
                } else {
                    from = Long.parseLong(r[0]);
                    if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                from = total;
            }
            if (from >= total || from > to) {
                h.set("Content-Range", "bytes */" + total);
                send(ex, 416, null, new byte[0]);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        OutputStream os = ex.getResponseBody();
        for (long pos = from; pos <= to; ) {
            int off = (int) (pos % block.length);
            int n = (int) Math.min(block.length - off, to - pos + 1);
            os.write(block, off, n);
            pos += n;
        }
    }

    /** An endless chunked stream of silent frames at roughly real-time pace, until the client leaves. */
    static void liveStream(HttpExchange ex, int kbps) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Cache-Control", "no-cache, no-store");
        h.set("icy-br", String.valueOf(kbps));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        byte[] chunk = frames(kbps, 4); // 4 frames last about 104 ms
        try {
            os.write(frames(kbps, 38));
            os.flush();
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(104);
                os.write(chunk);
                os.flush();
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] png(String name) {
        return IMAGES.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = PALETTE[Math.floorMod(n.hashCode(), PALETTE.length)];
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
