/*
 * Runs the client once against the service center named in example/client-manager.xml: a plain
 * get, a post carrying one header, and a typed call whose JSON reply is parsed into a Map.
 */
import java.util.Hashtable;
import java.util.Map;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.zentafen.psf.client.ClientManager;

/**
 * The library's example: the ClientManager declared in example/client-manager.xml, against the
 * stand-in started by the README's command.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Closing the context at the end of the try runs the manager's destroy method, which the
        // element's parser registers.
        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("example/client-manager.xml")) {
            ClientManager manager = context.getBean(ClientManager.class);
            System.out.println("get /hello: " + manager.get("/hello"));
            Hashtable<String, String> headers = new Hashtable<String, String>();
            headers.put("trace", "42");
            System.out.println("post /greet: " + manager.post("/greet", headers, "hello"));
            Map<?, ?> user = manager.call("/user", null, "{\"name\":\"ann\",\"age\":30}", Map.class);
            System.out.println("call /user: name " + user.get("name") + ", age " + user.get("age"));
        }
    }
}
