// Stand-in for the host: the front servlet on *.do. It signs the user in (HTTP Basic against the
// user table), builds the DynActionForm, calls the action method named by the parameter "action"
// ("unspecified" when absent) and renders its answer: a JSP forward or JSON.
package ru.bgcrm.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.struts.action.ActionForward;
import org.apache.struts.upload.FormFile;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.cache.UserCache;
import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import ru.bgcrm.model.user.User;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

public class ActionServlet extends HttpServlet {
    private static final Log log = Log.getLog();

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Action {
        String path();

        boolean pathId() default false;
    }

    private final Map<String, BaseAction> actions = new HashMap<>();

    public ActionServlet(Iterable<Class<?>> actionClasses) throws ReflectiveOperationException {
        for (Class<?> clazz : actionClasses) {
            actions.put(clazz.getAnnotation(Action.class).path(), (BaseAction) clazz.getDeclaredConstructor().newInstance());
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        String path = request.getServletPath();
        BaseAction action = actions.get(path.substring(0, path.length() - ".do".length()));
        if (action == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (ConnectionSet conSet = new ConnectionSet()) {
            User user = signIn(request, conSet);
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"teldatra\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            DynActionForm form = buildForm(request, response, user);
            String methodName = form.getParam("action", "unspecified");
            ActionForward forward;
            try {
                Method method = action.getClass().getMethod(methodName, DynActionForm.class, ConnectionSet.class);
                forward = (ActionForward) method.invoke(action, form, conSet);
                conSet.commit();
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No method " + methodName);
                return;
            } catch (InvocationTargetException e) {
                conSet.rollback();
                Throwable cause = e.getCause();
                if (cause instanceof BGMessageException) {
                    writeJson(response, Map.of("status", "error", "message", cause.getMessage()));
                    return;
                }
                throw cause;
            }
            if (forward == null) {
                return;
            }
            if (forward.getRedirect()) {
                response.sendRedirect(request.getContextPath() + forward.getPath());
            } else if (BaseAction.JSON.equals(forward.getName())) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status", "ok");
                answer.put("data", form.getResponse());
                writeJson(response, answer);
            } else {
                request.setAttribute("form", form);
                form.getRequestAttributes().forEach(request::setAttribute);
                request.getRequestDispatcher(forward.getPath()).forward(request, response);
            }
        } catch (ServletException | IOException e) {
            throw e;
        } catch (Throwable e) {
            log.error("Action {} failed", path, e);
            throw new ServletException(e);
        }
    }

    private User signIn(HttpServletRequest request, ConnectionSet conSet) throws Exception {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (pair.length < 2) {
            return null;
        }
        try (var pq = new PreparedQuery(conSet.getConnection(), "SELECT id FROM user WHERE login=? AND pswd=? AND status=0")) {
            var rs = pq.addString(pair[0]).addString(pair[1]).executeQuery();
            return rs.next() ? UserCache.getUser(conSet.getConnection(), rs.getInt(1)) : null;
        }
    }

    private DynActionForm buildForm(HttpServletRequest request, HttpServletResponse response, User user) throws Exception {
        DynActionForm form = new DynActionForm(user);
        form.setHttpResponse(response);
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    if (!part.getSubmittedFileName().isEmpty()) {
                        form.setFile(new UploadedFile(part));
                    }
                } else {
                    form.addParam(part.getName(), new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // parameters of the query string
            if (request.getQueryString() != null) {
                for (String pair : request.getQueryString().split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.addParam(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        } else {
            for (var e : request.getParameterMap().entrySet()) {
                for (String value : e.getValue()) {
                    form.addParam(e.getKey(), value);
                }
            }
        }
        return form;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void writeJson(HttpServletResponse response, Object value) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        MAPPER.writeValue(response.getOutputStream(), value);
    }

    /** An uploaded file of a multipart request. */
    private static class UploadedFile implements FormFile {
        private String contentType;
        private String fileName;
        private final byte[] data;

        UploadedFile(Part part) throws IOException {
            contentType = part.getContentType();
            fileName = part.getSubmittedFileName();
            data = part.getInputStream().readAllBytes();
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        @Override
        public int getFileSize() {
            return data.length;
        }

        @Override
        public void setFileSize(int fileSize) {
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public byte[] getFileData() {
            return data;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        /**
         * This stub keeps the upload only as a byte array, so destroy does nothing; the Struts
         * form file of its Commons upload handler deletes its stored file item here instead.
         */
        @Override
        public void destroy() {
        }
    }
}
