package jwos.utility;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public final class StringUtility {
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * 判断字符串是否为null或空
     *
     * @param value 字符串
     * @return 是否为null或空
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * 判断字符串是否为null、空或仅包含空白字符
     *
     * @param value 字符串
     * @return 是否为null、空或空白
     */
    public static boolean isNullOrWhiteSpace(String value) {
        return value == null || value.isBlank();
    }

    /**
     * 驼峰命名转下划线命名，如 birthDate 转为 birth_date
     *
     * @param value 驼峰命名字符串
     * @return 下划线命名字符串
     */
    public static String camelToSnake(String value) {
        return value.replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    /**
     * 替换模板中的 ${key} 变量，映射中没有的变量保持原样
     *
     * @param template  模板
     * @param variables 变量映射
     * @return 替换后的字符串
     */
    public static String replaceVariables(String template, Map<String, String> variables) {
        Matcher matcher = VARIABLE_PATTERN.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
