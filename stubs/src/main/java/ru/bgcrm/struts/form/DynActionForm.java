// Stand-in for the host: the parameters of one request, its user, its upload and the response data.
package ru.bgcrm.struts.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts.upload.FormFile;

import ru.bgcrm.model.user.User;
import ru.bgcrm.util.Utils;

public class DynActionForm {
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, Object> response = new LinkedHashMap<>();
    private final Map<String, Object> requestAttributes = new LinkedHashMap<>();
    private final User user;
    private FormFile file;
    private HttpServletResponse httpResponse;

    public DynActionForm(User user) {
        this.user = user;
    }

    /** Adds a value of a parameter after those it has. */
    public void addParam(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void setFile(FormFile file) {
        this.file = file;
    }

    public FormFile getFile() {
        return file;
    }

    public void setHttpResponse(HttpServletResponse response) {
        this.httpResponse = response;
    }

    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    public String getParam(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getParam(String name, String defaultValue) {
        String value = getParam(name);
        return value != null ? value : defaultValue;
    }

    /** Map of the first values, for the pages. */
    public Map<String, String> getParam() {
        Map<String, String> result = new LinkedHashMap<>();
        params.forEach((k, v) -> result.put(k, v.isEmpty() ? "" : v.get(0)));
        return result;
    }

    public int getParamInt(String name, int defaultValue) {
        String value = getParam(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getParamLong(String name, long defaultValue) {
        String value = getParam(name);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getParamBoolean(String name) {
        String value = getParam(name, "").trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /** A date as yyyy-MM-dd, null when absent or not a date. */
    public Date getParamDate(String name) {
        String value = getParam(name);
        if (Utils.isBlankString(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getParamDate(String name, Date defaultValue) {
        Date value = getParamDate(name);
        return value != null ? value : defaultValue;
    }

    public Set<Integer> getParamValues(String name) {
        return new LinkedHashSet<>(getParamValuesList(name));
    }

    public Set<String> getParamValuesStr(String name) {
        return new LinkedHashSet<>(getParamValuesListStr(name));
    }

    /** Integer values in request order, repeats kept; a value that is no number is skipped. */
    public List<Integer> getParamValuesList(String name) {
        List<Integer> result = new ArrayList<>();
        for (String value : getParamValuesListStr(name)) {
            result.addAll(Utils.toIntegerList(value));
        }
        return result;
    }

    public List<String> getParamValuesListStr(String name) {
        return new ArrayList<>(params.getOrDefault(name, List.of()));
    }

    public void setParam(String name, String value) {
        params.put(name, new ArrayList<>(List.of(value)));
    }

    public User getUser() {
        return user;
    }

    public int getUserId() {
        return user != null ? user.getId() : 0;
    }

    public void setResponseData(String key, Object value) {
        response.put(key, value);
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    public void setRequestAttribute(String key, Object value) {
        requestAttributes.put(key, value);
    }

    public Map<String, Object> getRequestAttributes() {
        return requestAttributes;
    }
}
