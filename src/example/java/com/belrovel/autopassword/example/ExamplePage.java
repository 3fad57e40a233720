package com.belrovel.autopassword.example;

import com.belrovel.autopassword.api.AutoPasswordProxy;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example: a page that hands its request to the proxy, which posts to the password server at
 * 127.0.0.1:11040 with the stand-in's default manager token and key. The site's own sign-in is
 * outside the library; here the request's corp_user_id stands in for the signed-in user.
 */
public class ExamplePage extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(String.valueOf(AutoPasswordProxy.execute(req, "manager-token", "0123456789abcdef",
			"example", req.getParameter("corp_user_id"))));
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 8080));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(ExamplePage.class, "/autopassword");
		server.setHandler(context);
		server.start();
		System.out.println("example page on http://127.0.0.1:8080/autopassword");
	}
}
