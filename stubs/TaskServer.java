/*
 * Stand-in for the firm's order server, which can't be had here. It speaks the app's protocol:
 * a form POST with firm, username, password and command, answered by one line of raw
 * key=value pairs joined by '&'. It checks firm, user and password on every command and keeps the
 * firms, users and tasks of its seed file in memory; nothing is written back to the file.
 *
 * Start: java stubs/TaskServer.java PORT DATAFILE
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * main fills firms (keyed by their key), users and tasks from the seed file and serves one
 * loopback path; handle decodes each form body and calls answer under the server's lock, so calls
 * never change the shared lists at once. answer sets logState 6 for an unknown firm, 3 for a known
 * firm with no matching user, else the user's stored value; a stored 1 or 2 gets a fresh
 * eight-digit password, sent in newPwd with error=1, so only the next call with it succeeds.
 * Commands then give login data (0), the employee's tasks under indexed keys (1), store tasks,
 * giving TID 0 or empty the highest TID plus one and replacing any with the same TID (2), delete
 * by taskId_m (3) or only log a bind (4).
 */
public class TaskServer {

    // Task fields as the app sends them with command 2; command 1 answers SureName and FirstName
    // as Surename and Firstname.
    static final String[] TASK_FIELDS = {"CustID", "SureName", "FirstName", "Firm", "Street", "ZIP", "City",
            "Phone", "Fax", "Mobil", "Email", "Web", "CRemark", "TID", "EmpID", "State", "TaskNumber",
            "TaskTitel", "TaskRemark", "TaskDate", "MaterialRemark", "WorkRemark", "WorkTime", "FlagLocal"};

    final Map<String, Map<String, String>> firms = new LinkedHashMap<>();
    final List<Map<String, String>> users = new ArrayList<>();
    final List<Map<String, String>> tasks = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        TaskServer server = new TaskServer();
        // Seed lines: "firm|key=..|...", "user|...", "task|..."; '#' starts a comment.
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                record.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            if (parts[0].equals("firm")) server.firms.put(record.get("key"), record);
            else if (parts[0].equals("user")) server.users.add(record);
            else if (parts[0].equals("task")) server.tasks.add(record);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/TimeView_Intern/mod/smartphone/Default.aspx", server::handle);
        http.start();
        System.out.println("listening on " + args[0]);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String answer;
        synchronized (this) {
            answer = answer(form);
        }
        System.out.println("command " + form.get("command") + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(Map<String, String> form) {
        String command = form.getOrDefault("command", "");
        StringBuilder out = new StringBuilder("command=" + command);
        Map<String, String> firm = firms.get(form.get("firm"));
        Map<String, String> user = null;
        int logState = 6;
        if (firm != null) {
            logState = 3;
            for (Map<String, String> u : users) {
                if (u.get("firm").equals(form.get("firm")) && u.get("name").equals(form.get("username"))
                        && u.get("password").equals(form.get("password"))) {
                    user = u;
                    logState = Integer.parseInt(u.getOrDefault("logState", "0"));
                }
            }
        }
        String newPwd = "";
        if (logState == 1 || logState == 2) {
            // An expired or reset password is replaced; the new one is accepted from now on.
            newPwd = String.format("%08d", random.nextInt(100000000));
            user.put("password", newPwd);
            user.put("logState", "0");
        }
        if (logState != 0) {
            return out.append("&error=1&success=0&logState=").append(logState).append("&newPwd=").append(newPwd).toString();
        }
        out.append("&error=0&success=1");
        String empId = user.get("empId");
        switch (command) {
            case "0":
                out.append("&empId=").append(empId).append("&firstName=").append(user.get("firstName"))
                        .append("&sureName=").append(user.get("sureName")).append("&firmId=").append(firm.get("id"))
                        .append("&firmName=").append(firm.get("name")).append("&state=").append(user.getOrDefault("state", "0"))
                        .append("&rights=").append(user.getOrDefault("rights", "0"))
                        .append("&webTsId=").append(user.getOrDefault("webTsId", "0"))
                        .append("&loginDate=").append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()))
                        .append("&logState=0&newPwd=");
                break;
            case "1":
                int i = 0;
                for (Map<String, String> task : tasks) {
                    if (!empId.equals(task.get("EmpID"))) continue;
                    for (String field : TASK_FIELDS) {
                        String key = field.equals("SureName") ? "Surename" : field.equals("FirstName") ? "Firstname" : field;
                        out.append('&').append(key).append('_').append(i).append('=').append(task.getOrDefault(field, ""));
                    }
                    i++;
                }
                out.append("&taskCount=").append(i);
                break;
            case "2":
                int count = Integer.parseInt(form.getOrDefault("taskCount", "0"));
                for (int m = 0; m < count; m++) {
                    Map<String, String> task = new LinkedHashMap<>();
                    for (String field : TASK_FIELDS) task.put(field, form.getOrDefault(field + "_" + m, ""));
                    if (task.get("EmpID").isEmpty()) task.put("EmpID", empId);
                    String tid = task.get("TID");
                    if (tid.isEmpty() || tid.equals("0")) {
                        int next = 0;
                        for (Map<String, String> t : tasks) next = Math.max(next, Integer.parseInt(t.get("TID")));
                        task.put("TID", String.valueOf(next + 1));
                    } else {
                        tasks.removeIf(t -> t.get("TID").equals(tid));
                    }
                    tasks.add(task);
                }
                out.append("&taskCount=").append(count);
                break;
            case "3":
                int deleted = Integer.parseInt(form.getOrDefault("taskCount", "0"));
                for (int m = 0; m < deleted; m++) {
                    String tid = form.get("taskId_" + m);
                    System.out.println("delete taskId=" + tid);
                    tasks.removeIf(t -> t.get("TID").equals(tid));
                }
                out.append("&taskCount=").append(deleted);
                break;
            case "4":
                System.out.println("bind empId=" + form.get("empId") + " taskId=" + form.get("taskId") + " at "
                        + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
                break;
        }
        return out.toString();
    }
}
