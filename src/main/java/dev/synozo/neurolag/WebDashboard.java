package dev.synozo.neurolag;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Embedded JDK HttpServer — Web Dashboard.
 *
 * Endpoints:
 * GET /            → HTML dashboard page
 * GET /api/status  → JSON with TPS, CPU, HEAP, players, worlds
 * POST /api/cmd    → run a /nlag command (body = the subcommand)
 *
 * Security:
 * - Bearer token in "Authorization: Bearer <token>" header (primary, secure)
 * - Query-param  "?token=<token>" accepted when allow-query-token is enabled;
 *   the first use logs a warning — use header form instead.
 * - IP allow-list (when enabled) — empty list =
 *   allow any IP.  Add your server's trusted IP(s) to restrict access fully.
 * - Per-IP rate-limiting (when enabled) — fixed 60s window;
 *   429 Too Many Requests when exceeded.
 * - If the token is still the placeholder, a secure 24-byte random URL-safe token is
 *   auto-generated, saved to monitors.yml, and printed to the console.
 *
 * CORS:
 * - Access-Control-Allow-Origin: *
 *
 * Config: monitors.yml → web-dashboard.auth.token holds the token.
 */
public class WebDashboard {

    private final JavaPlugin plugin;
    private final ConfigManager  cfg;
    private final LagEngine      engine;
    private final CpuMonitor     cpuMonitor;
    private HttpServer server;

    // Tracks whether we've already warned about query-token usage so the
    // warning is emitted once, not on every request.
    private boolean queryTokenWarningLogged = false;

    // Per-IP rate limiting (fixed 60s window)
    // Key: remote host IP → request count in current window
    private final Map<String, AtomicInteger> rateLimitCounters = new ConcurrentHashMap<>();
    private final Map<String, Long> rateLimitWindows = new ConcurrentHashMap<>();
    private static final int RATE_WINDOW_MS = 60_000; // 1 minute

    /** The well-known placeholder value that must be replaced with a real token. */
    private static final String DEFAULT_TOKEN_PLACEHOLDER = "change-this-token-now";

    public WebDashboard(JavaPlugin plugin, ConfigManager cfg, LagEngine engine, CpuMonitor cpuMonitor) {
        this.plugin     = plugin;
        this.cfg        = cfg;
        this.engine     = engine;
        this.cpuMonitor = cpuMonitor;
    }

    // ── Lifecycle ──

    public void start() {
        // Stopping first makes start() usable as a restart. The old server and its thread pool are
        // released, and rate-limit state is reset before the port is bound again.
        stop();
        // This runs before the enabled check, so a placeholder token is replaced even while the
        // dashboard is off.
        ensureStrongToken();
        if (!cfg.webDashboardEnabled) return;
        try {
            // 32 is the backlog of pending connections.
            server = HttpServer.create(new InetSocketAddress(cfg.webDashboardPort), 32);
            server.createContext("/",           this::handleRoot);
            server.createContext("/api/status", this::handleStatus);
            server.createContext("/api/cmd",    this::handleCmd);
            // Four threads serve requests concurrently. stop() shuts this pool down.
            server.setExecutor(Executors.newFixedThreadPool(4)); // thread pool for concurrent requests
            server.start();
            plugin.getLogger().info("[Web] Dashboard started on port " + cfg.webDashboardPort
                    + (cfg.webDashboardRequireAuth ? " (auth required)" : " (no auth)"));
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Web] Failed to start web server", e);
        }
    }

    public void stop() {
        // stop(0) closes at once without waiting for exchanges in progress. The cast relies on
        // start() always installing an ExecutorService. Setting server to null makes a second
        // stop() a no-op.
        if (server != null) { server.stop(0); ((ExecutorService) server.getExecutor()).shutdown(); server = null; }
        rateLimitCounters.clear();
        rateLimitWindows.clear();
    }

    /**
     * Security hardening.
     * If the token is still the well-known placeholder "change-this-token-now",
     * auto-generate a cryptographically secure replacement, persist it to
     * monitors.yml, and print it prominently to the console.
     */
    private void ensureStrongToken() {
        // Only the exact placeholder string triggers generation. Any other configured value is
        // kept as it is.
        if (!cfg.webDashboardToken.equals(DEFAULT_TOKEN_PLACEHOLDER)) return;

        // Generate 24-byte cryptographically secure random URL-safe token
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        // 24 random bytes encode to 32 characters (24 × 4 / 3) with no padding. The URL-safe
        // alphabet avoids '+' and '/', so the token also survives being put in ?token=.
        String newToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

        // The in-memory value is set before saving, so the new token works for this run even if
        // persisting below fails.
        cfg.webDashboardToken = newToken;

        // Persist to monitors.yml
        try {
            File monitorsFile = new File(plugin.getDataFolder(), "monitors.yml");
            // saveResource copies the bundled default when the file is missing. The second exists
            // check skips the save if that copy did not appear.
            if (!monitorsFile.exists()) plugin.saveResource("monitors.yml", false);
            if (monitorsFile.exists()) {
                YamlConfiguration monitorsYml = YamlConfiguration.loadConfiguration(monitorsFile);
                monitorsYml.set("web-dashboard.auth.token", newToken);
                monitorsYml.save(monitorsFile);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Web] Could not persist auto-generated token to monitors.yml: " + e.getMessage());
        }

        plugin.getLogger().severe("╔══════════════════════════════════════════════════════════╗");
        plugin.getLogger().severe("║  NeuroLag Web Dashboard — SECURE TOKEN GENERATED         ║");
        // Padding to 43 characters keeps the right border aligned. A 32-character token gets 11
        // trailing spaces.
        plugin.getLogger().severe("║  Bearer token: " + String.format("%-43s", newToken) + "║");
        plugin.getLogger().severe("║  Saved to: monitors.yml  (web-dashboard.auth.token)      ║");
        plugin.getLogger().severe("╚══════════════════════════════════════════════════════════╝");
    }

    // ── Request handlers ──

    private void handleRoot(HttpExchange ex) throws IOException {
        // Rate-limit check
        if (!checkRateLimit(ex)) {
            // The page holds no server figures. They arrive through /api/status, which applies its
            // own checks.
            sendResponse(ex, 429, "text/plain; charset=UTF-8", "Too Many Requests");
            return;
        }
        sendResponse(ex, 200, "text/html; charset=UTF-8", buildHtml());
    }

    private void handleStatus(HttpExchange ex) throws IOException {
        // Handle CORS pre-flight
        if (ex.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
            sendCorsOptions(ex);
            return;
        }
        // IP allow-list
        if (!checkIpAllowList(ex)) {
            sendResponse(ex, 403, "application/json; charset=UTF-8", "{\"error\":\"Forbidden\"}");
            return;
        }
        // Rate-limit
        if (!checkRateLimit(ex)) {
            sendResponse(ex, 429, "application/json; charset=UTF-8", "{\"error\":\"Too Many Requests\"}");
            return;
        }
        // Auth via Authorization header (preferred) or ?token= fallback
        if (!checkAuth(ex)) {
            sendResponse(ex, 401, "application/json; charset=UTF-8", "{\"error\":\"Unauthorized\"}");
            return;
        }
        sendResponse(ex, 200, "application/json; charset=UTF-8", buildJson());
    }

    private void handleCmd(HttpExchange ex) throws IOException {
        // Handle CORS pre-flight
        if (ex.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
            sendCorsOptions(ex);
            return;
        }
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            sendResponse(ex, 405, "text/plain; charset=UTF-8", "Method Not Allowed");
            return;
        }
        // IP allow-list
        if (!checkIpAllowList(ex)) {
            sendResponse(ex, 403, "application/json; charset=UTF-8", "{\"error\":\"Forbidden\"}");
            return;
        }
        // Rate-limit
        if (!checkRateLimit(ex)) {
            sendResponse(ex, 429, "application/json; charset=UTF-8", "{\"error\":\"Too Many Requests\"}");
            return;
        }
        // Auth via Authorization header (preferred) or ?token= fallback
        if (!checkAuth(ex)) {
            sendResponse(ex, 401, "application/json; charset=UTF-8", "{\"error\":\"Unauthorized\"}");
            return;
        }

        // Read the command body from the POST request body
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.isBlank()) {
            sendResponse(ex, 400, "application/json; charset=UTF-8", "{\"error\":\"Empty command body\"}");
            return;
        }

        // Only allow safe /nlag sub-commands via the web API
        String[] allowed = {"reload", "status", "graph", "validate"};
        // Only the first word is checked against the list. The whole trimmed body is passed on
        // after "nlag ", so "Graph world" is allowed because the check lowercases it, and it is
        // dispatched as "nlag Graph world".
        String sub = body.split("\\s+")[0].toLowerCase(Locale.ROOT);
        boolean safe = false;
        for (String allowedSub : allowed) if (allowedSub.equals(sub)) { safe = true; break; }
        if (!safe) {
            sendResponse(ex, 403, "application/json; charset=UTF-8",
                    "{\"error\":\"Command not allowed via web API\"}");
            return;
        }

        // Bukkit.dispatchCommand must run on the main server thread, so it is queued with runTask.
        // The 200 reply below is sent before the command runs: "ok" only means the command was
        // scheduled, not that it succeeded.
        Bukkit.getScheduler().runTask(plugin, () ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "nlag " + body));
        sendResponse(ex, 200, "application/json; charset=UTF-8", "{\"ok\":true}");
    }

    // ── IP allow-list ──

    private boolean checkIpAllowList(HttpExchange ex) {
        // An enabled but empty list admits every address.
        if (!cfg.webIpWhitelistEnabled || cfg.webIpWhitelist.isEmpty()) return true; // allow all when disabled or empty
        String remoteIp = ex.getRemoteAddress().getAddress().getHostAddress();
        return cfg.webIpWhitelist.contains(remoteIp);
    }

    // ── Per-IP rate limiting ──
    // Uses a map<ip, AtomicInteger> + map<ip, windowStart> + fixed 60s window.

    private synchronized boolean checkRateLimit(HttpExchange ex) { // one request at a time across both maps
        if (!cfg.webRateLimitEnabled) return true;
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        long now = System.currentTimeMillis();

        // Evict all entries whose window has expired
        rateLimitWindows.entrySet().removeIf(e -> (now - e.getValue()) >= RATE_WINDOW_MS);
        // Counters are trimmed to the same keys, so a counter never outlives its window.
        rateLimitCounters.keySet().retainAll(rateLimitWindows.keySet());

        Long windowStart = rateLimitWindows.get(ip);
        if (windowStart == null || (now - windowStart) >= RATE_WINDOW_MS) {
            // New window for this IP
            rateLimitWindows.put(ip, now);
            // The first request of a window counts as 1. With a limit of 60, the 61st request
            // inside the same 60 s is refused. The window is fixed, so up to twice the limit can
            // pass across a window boundary.
            rateLimitCounters.put(ip, new AtomicInteger(1));
            return true;
        }
        int count = rateLimitCounters.computeIfAbsent(ip, k -> new AtomicInteger(0)).incrementAndGet();
        // Refused requests still increment the count and log a warning each time.
        if (count > cfg.webRateLimitMaxPerMinute) {
            plugin.getLogger().warning("[Web] Rate-limit exceeded by " + ip);
            return false;
        }
        return true;
    }

    // ── Auth helper ──

    /**
     * Checks Bearer header → ?token= fallback (with one-time warning).
     * Respects the {@code allow-query-token} flag;
     * when false the {@code ?token=} URL param path is disabled entirely.
     */
    private boolean checkAuth(HttpExchange ex) {
        if (!cfg.webDashboardRequireAuth) return true;

        // 1. Try Authorization: Bearer <token> (preferred, never logged in URL)
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // This is an exact, case-sensitive match on "Bearer " with one space followed by the
        // token.
        if (auth != null && auth.equals("Bearer " + cfg.webDashboardToken)) return true;

        // 2. Fallback: ?token= query param — only if allow-query-token is true
        if (cfg.webDashboardAllowQueryToken) {
            // Query values are URL-decoded, so '+' becomes a space. Generated tokens never contain
            // '+'.
            Map<String, String> params = queryParams(ex);
            String queryToken = params.get("token");
            if (queryToken != null && queryToken.equals(cfg.webDashboardToken)) {
                if (!queryTokenWarningLogged) {
                    queryTokenWarningLogged = true;
                    plugin.getLogger().warning(
                            "[Web] Token passed via URL query param " +
                            "— this is insecure. Set allow-query-token: false in monitors.yml " +
                            "and use the Authorization: Bearer header instead.");
                }
                return true;
            }
        }
        return false;
    }

    private Map<String, String> queryParams(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query == null || query.isBlank()) return params;
        for (String pair : query.split("&")) {
            if (pair.isBlank()) continue;
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives a → "b=c". A
            // pair without '=' maps to "". A repeated key keeps its last value.
            String[] parts = pair.split("=", 2);
            String key   = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            params.put(key, value);
        }
        return params;
    }

    // ── JSON builder ──

    private String buildJson() {
        // Capped at 20 so the reading and the chart's 20-TPS top line agree.
        double tps     = Math.min(Bukkit.getTPS()[0], 20.0);
        // With no samples yet, the current TPS is reported instead of dividing by zero.
        double avgTps  = engine.tpsCount > 0 ? engine.tpsSum / engine.tpsCount : tps;

        StringBuilder sb = new StringBuilder(256);
        sb.append('{');
        sb.append("\"tps\":").append(JsonUtil.decimal(tps, 2)).append(',');
        sb.append("\"avg_tps\":").append(JsonUtil.decimal(avgTps, 2)).append(',');
        sb.append("\"heap_used_mb\":").append(LagReporter.heapUsedMb()).append(',');
        sb.append("\"heap_max_mb\":").append(LagReporter.heapMaxMb()).append(',');
        sb.append("\"online_players\":").append(Bukkit.getOnlinePlayers().size()).append(',');
        // A null cpu_pct is shown as "N/A" by the page.
        if (cpuMonitor != null)
            sb.append("\"cpu_pct\":").append(JsonUtil.decimal(cpuMonitor.getCpuUsage(), 1)).append(',');
        else
            sb.append("\"cpu_pct\":null,");
        sb.append("\"critical_activations\":").append(engine.criticalActivations).append(',');
        sb.append("\"medium_activations\":").append(engine.mediumActivations).append(',');
        sb.append("\"world_states\":{");
        boolean first = true;
        for (Map.Entry<String, String> entry : engine.getWorldStatus().entrySet()) {
            if (!first) sb.append(',');
            sb.append(JsonUtil.quote(entry.getKey())).append(':').append(JsonUtil.quote(entry.getValue()));
            first = false;
        }
        sb.append("},\"tps_history\":[");
        // Only the newest 20 points are sent. With 50 stored, the first 30 are skipped while
        // iterating.
        int skip = Math.max(0, engine.tpsHistory.size() - 20);
        int idx = 0; first = true;
        for (double historyPoint : engine.tpsHistory) {
            if (idx++ < skip) continue;
            if (!first) sb.append(',');
            sb.append(JsonUtil.decimal(historyPoint, 2));
            first = false;
        }
        sb.append("]}");
        return sb.toString();
    }

    // ── HTML (auto-refreshes every 2 s) ──

    // Literal percent signs are doubled because the page is passed through formatted().
    private String buildHtml() {
        // The page reads ?token= from its own URL and sends it as a Bearer header, so its API
        // calls use the header path. It polls /api/status every 2000 ms and colours TPS above 18
        // as ok, above 15 as warn, else crit. %s receives the plugin version.
        return """
<!DOCTYPE html>
<html lang="en">
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>NeuroLag Dashboard</title>
<style>
*{box-sizing:border-box;margin:0;padding:0}
body{font-family:'Segoe UI',sans-serif;background:#1e1e1e;color:#d4d4d4;padding:16px}
h1{color:#9cdcfe;margin-bottom:16px}
.grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(160px,1fr));gap:12px;margin-bottom:16px}
.card{background:#252526;border-radius:6px;padding:12px;text-align:center}
.card .label{font-size:0.75em;color:#888;margin-bottom:4px}
.card .val{font-size:1.6em;font-weight:bold}
.ok{color:#4ec9b0}.warn{color:#dcdcaa}.crit{color:#f44747}
canvas{background:#1a1a1a;border-radius:6px;width:100%%;max-width:700px;height:120px;display:block;margin-bottom:16px}
table{width:100%%;border-collapse:collapse;background:#252526;border-radius:6px;overflow:hidden}
td,th{padding:8px 12px;text-align:left;border-bottom:1px solid #333}
th{background:#2d2d2d;color:#ce9178}
.badge{padding:2px 10px;border-radius:12px;font-size:0.8em}
footer{margin-top:16px;color:#555;font-size:0.8em}
</style></head>
<body>
<h1>🧠 NeuroLag Dashboard</h1>
<div class="grid">
  <div class="card"><div class="label">TPS</div><div class="val" id="tps">--</div></div>
  <div class="card"><div class="label">CPU</div><div class="val" id="cpu">--</div></div>
  <div class="card"><div class="label">Heap</div><div class="val" id="heap">--</div></div>
  <div class="card"><div class="label">Players</div><div class="val" id="players">--</div></div>
  <div class="card"><div class="label">State</div><div class="val" id="state" style="font-size:1em">--</div></div>
</div>
<canvas id="chart"></canvas>
<table><tr><th>World</th><th>State</th></tr><tbody id="worlds"></tbody></table>
<footer>NeuroLag v%s · Auto-refreshes every 2 s</footer>
<script>
const token = new URLSearchParams(location.search).get('token') || '';
const authHeader = token ? {'Authorization': 'Bearer ' + token} : {};
let history = [];
const canvas = document.getElementById('chart');
const ctx = canvas.getContext('2d');

function stateColor(s){return s==='NORMAL'?'#4ec9b0':s==='MEDIUM'?'#dcdcaa':'#f44747'}

function draw(){
  const W = canvas.width = canvas.offsetWidth;
  const H = canvas.height = 120;
  ctx.clearRect(0,0,W,H);
  if(!history.length)return;
  const step = W / Math.max(history.length-1,1);
  ctx.beginPath();
  history.forEach((t,i)=>{
    const x = i*step, y = H - (t/20)*H;
    i===0 ? ctx.moveTo(x,y) : ctx.lineTo(x,y);
  });
  ctx.strokeStyle='#4ec9b0';ctx.lineWidth=2;ctx.stroke();
  [20,15,10].forEach(v=>{
    const y = H - (v/20)*H;
    ctx.beginPath();ctx.moveTo(0,y);ctx.lineTo(W,y);
    ctx.strokeStyle='#333';ctx.lineWidth=1;ctx.stroke();
    ctx.fillStyle='#555';ctx.font='10px monospace';ctx.fillText(v,2,y-2);
  });
}

async function poll(){
  try{
    const r = await fetch('/api/status', {headers: authHeader});
    if(!r.ok)return;
    const d = await r.json();
    history = d.tps_history || [];
    draw();
    const tpsEl = document.getElementById('tps');
    tpsEl.textContent = Number(d.tps).toFixed(1);
    tpsEl.className = d.tps>18?'ok':d.tps>15?'warn':'crit';
    document.getElementById('cpu').textContent = d.cpu_pct!=null ? Number(d.cpu_pct).toFixed(1)+'%%' : 'N/A';
    const heapPct = d.heap_max_mb > 0 ? Math.round(d.heap_used_mb/d.heap_max_mb*100) : 0;
    document.getElementById('heap').textContent = heapPct+'%%';
    document.getElementById('players').textContent = d.online_players;
    const stEl = document.getElementById('state');
    const states = Object.values(d.world_states||{});
    const worst = states.includes('CRITICAL') ? 'CRITICAL' : states.includes('MEDIUM') ? 'MEDIUM' : 'NORMAL';
    stEl.textContent = worst;
    stEl.style.color = stateColor(worst);
    const tbody = document.getElementById('worlds');
    tbody.innerHTML='';
    Object.entries(d.world_states||{}).forEach(([w,s])=>{
      const c=stateColor(s);
      tbody.innerHTML+=`<tr><td>${w}</td><td><span class='badge' style='background:${c}22;color:${c}'>${s}</span></td></tr>`;
    });
  }catch(e){console.warn('poll error',e)}
}
poll();
setInterval(poll, 2000);
</script></body></html>
""".formatted(plugin.getDescription().getVersion());
    }

    // ── CORS helpers ──

    /** Sends a 204 pre-flight response with full CORS headers. */
    private void sendCorsOptions(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin",  "*");
        ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        // Authorization is listed so cross-origin callers may send the Bearer header after the
        // pre-flight.
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization, Content-Type");
        // A length of -1 tells HttpExchange there is no body. Closing the stream below completes
        // the exchange.
        ex.sendResponseHeaders(204, -1);
        ex.getResponseBody().close();
    }

    private void sendResponse(HttpExchange ex, int code, String contentType, String body) throws IOException {
        // Content-Length must be the byte count, not the character count. "—" is one character but
        // 3 bytes in UTF-8.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",                contentType);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
