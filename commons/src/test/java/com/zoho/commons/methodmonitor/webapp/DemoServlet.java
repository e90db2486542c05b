/*
 * Picks the work by URI prefix and writes the result as plain text. Checked exceptions from
 * OrderDao or DemoService are wrapped in IOException so doGet keeps the servlet signature.
 */
package com.zoho.commons.methodmonitor.webapp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The application's servlet on /app/*: /app/work runs DemoService, /app/orders runs SQL. */
public class DemoServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String result;
        try {
            // startsWith also sends /app/orders/anything to OrderDao. Every other URI under the
            // servlet runs DemoService.work.
            result = req.getRequestURI().startsWith("/app/orders") ? new OrderDao().run() : new DemoService().work();
        } catch (Exception e) {
            throw new IOException(e);
        }
        resp.setContentType("text/plain");
        resp.getWriter().write(result);
    }
}
