package jwos.utility.security;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * 随机数生成工具
 */
public final class RandomUtility {

    /**
     * The rngCSP flags passed through this class never choose a generator; every draw uses this
     * one shared instance.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * (默认)随机字符串生成器
     *
     * @param length 生成的字符串长度
     * @return 随机字符串
     */
    public static String getString(int length) {
        // Letters and digits only, with repeated characters allowed.
        return getString(length, false, true, true);
    }

    /**
     * 随机字符串生成器
     *
     * @param length     生成的字符串长度
     * @param hasSymbols 是否包含符号
     * @param rngCSP     是否使用密码生成器
     * @return 随机字符串
     */
    public static String getString(int length, boolean hasSymbols, boolean rngCSP, boolean repeat) {
        // 62 characters, or 94 with the 32 symbols added; this is the largest length allowed when
        // repeat is false.
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        if (hasSymbols) {
            characters = characters + "!\"#$%&`()*+,-./:;<=>?@[\\]^_'{|}~";
        }
        if (!repeat && length > characters.length()) {
            throw new IllegalArgumentException("不允许重复，生成字符的数量length必须小于等于有效的字符数");
        }
        String result = "";
        for (int i = 0; i < length; i++) {
            char c = getRandomCharacter(characters, rngCSP);
            // Without repeats, a duplicate is drawn again by undoing the count. The length check
            // above keeps this from retrying forever.
            if (!repeat && result.indexOf(c) != -1) {
                i--;
            } else {
                result = insertAtRandomPosition(result, c, rngCSP);
            }
        }
        return result;
    }

    /**
     * (默认)生成一个6-15位的安全密码
     *
     * @return 随机密码
     */
    public static String getPassword() {
        // The range is half-open, so 6 and 16 give lengths 6 through 15.
        return getPassword(6, 16, true, true, true, true, true);
    }

    /**
     * 生成一个 length 位的安全密码
     *
     * @param length 密码长度
     * @return 随机密码
     */
    public static String getPassword(int length) {
        // Equal bounds skip getRandom, which would reject start == end.
        return getPassword(length, length, true, true, true, true, true);
    }

    /**
     * 生成一个安全密码
     *
     * @param minLength         密码最小长度
     * @param maxLength         密码最大长度
     * @param includeLowercase  是否包含小写字符
     * @param includeUppercase  是否包含大写字符
     * @param includeCharacters 是否包含特殊字符
     * @param rngCSP            是否为密码生成器
     * @return 安全密码
     */
    public static String getPassword(int minLength, int maxLength, boolean includeLowercase, boolean includeUppercase, boolean includeCharacters, boolean rngCSP, boolean repeat) {
        // maxLength is exclusive here. For example, 6 and 16 give a length of 6 to 15.
        int length = (minLength == maxLength ? maxLength : getRandom(minLength, maxLength, rngCSP));
        // 小写字母个数
        int lowercase_letters_count = 0;
        // 大写字母个数
        int uppercase_letters_count = 0;
        // 数字个数
        int numbers_count = 0;
        // 特殊字符个数
        int characters_count = 0;

        // Each enabled class gets between 1 and length-1 characters, and the draw repeats until
        // the total leaves room for at least one digit. For example, with length 10 and counts 3,
        // 2 and 4, the total is 9, so there is 1 digit. The loop can only end when length is
        // greater than the number of enabled classes. Disabled classes stay at 0.
        do {
            if (includeLowercase) {
                lowercase_letters_count = getRandom(1, length, rngCSP);
            }
            if (includeUppercase) {
                uppercase_letters_count = getRandom(1, length, rngCSP);
            }
            if (includeCharacters) {
                characters_count = getRandom(1, length, rngCSP);
            }
        } while (lowercase_letters_count + uppercase_letters_count + characters_count >= length);
        numbers_count = length - (lowercase_letters_count + uppercase_letters_count + characters_count);

        return generate(
                "abcdefghijklmnopqrstuvwxyz", lowercase_letters_count,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ", uppercase_letters_count,
                "0123456789", numbers_count,
                "!\"#$%&`()*+,-./:;<=>?@[\\]^_'{|}~", characters_count, repeat, rngCSP
        );
    }

    /**
     * 生成 [start, end) 区间内的随机数
     *
     * @param start 开始
     * @param end   结束
     * @return 随机数
     */
    public static int getRandom(int start, int end, boolean rngCSP) {
        // The result lies in [start, end). For example, (0, 5) returns 0 to 4.
        if (start < 0 || start >= end) {
            throw new IllegalArgumentException("start必须>=0且小于end");
        }
        return SECURE_RANDOM.nextInt(end - start) + start;
    }

    /**
     * 快速生成一个由随机数填充的现有缓冲区
     *
     * @param data 需要填充随机数的缓冲区
     */
    public static void fill(ByteBuffer data) {
        SecureRandom secureRandom = new SecureRandom();
        for (int i = data.position(); i < data.limit(); i++) {
            // nextInt(256) - 128 spans -128 to 127, which covers every byte value. The loop fills
            // the remaining space, from the buffer's current position up to its limit.
            data.put((byte) (secureRandom.nextInt(256) - 128));
        }
    }

    /**
     * 从string的随机位置中获取一个字符
     *
     * @param input  随机字符的来源字符串
     * @param rngCSP 是否需要安全随机数生成器
     * @return 随机字符
     */
    private static char getRandomCharacter(String input, boolean rngCSP) {
        // The index is drawn from [0, length), so it is always in range. An empty input throws.
        int position = getRandom(0, input.length(), rngCSP);
        return input.charAt(position);
    }

    /**
     * 把一个字符放入字符串的随机位置
     *
     * @param input             要插入字符的字符串
     * @param characterToInsert 插入的字符
     * @param rngCSP            是否需要安全随机数生成器
     * @return 插入后的字符串
     */
    private static String insertAtRandomPosition(String input, char characterToInsert, boolean rngCSP) {
        // An empty string goes straight to position 0. Otherwise the position is drawn from
        // [0, length], so the character goes before an existing one or at the end.
        int position = input.length() == 0 ? 0 : getRandom(0, input.length() + 1, rngCSP);
        StringBuilder sb = new StringBuilder(input);
        sb.insert(position, characterToInsert);
        return sb.toString();
    }

    /**
     * 生成随机字符串
     *
     * @param lowercases          小写的有效字符串
     * @param numberOfLowercases  目标长度中小写字符串的长度
     * @param uppercases          大写的有效字符串
     * @param numberOfUppercases  目标长度中大写字符串的长度
     * @param numbers             数字字符串
     * @param numberOfNumbers     目标长度中数字字符串的长度
     * @param characters          特殊字符串
     * @param numberOfCharacters  目标长度中特殊字符串的长度
     * @param rngCSP              是否需要安全随机数生成器
     * @return 随机字符串
     */
    private static String generate(String lowercases, int numberOfLowercases, String uppercases, int numberOfUppercases, String numbers, int numberOfNumbers, String characters, int numberOfCharacters, boolean repeat, boolean rngCSP) {
        // Every per-class count is checked before any drawing starts. Without repeats, a count
        // above its pool size would make the retry loops below run forever.
        if (numberOfLowercases + numberOfUppercases + numberOfNumbers + numberOfCharacters <= 0) {
            throw new IllegalArgumentException("生成的长度必须大于0");
        }
        if (!repeat && numberOfLowercases > lowercases.length() ) {
            throw new IllegalArgumentException("不允许重复，小写字母的数量必须小于等于有效的小写字母数：numberOfLowerCaseLetters");
        }
        if (!repeat && numberOfUppercases > uppercases.length() ) {
            throw new IllegalArgumentException("不允许重复，大写字母的数量必须小于等于有效的大写字母数：numberOfLowerCaseLetters");
        }
        if (!repeat && numberOfNumbers > numbers.length() ) {
            throw new IllegalArgumentException("不允许重复，数字的数量必须小于等于有效的数字数：numberOfLowerCaseLetters");
        }
        if (!repeat && numberOfCharacters > characters.length() ) {
            throw new IllegalArgumentException("不允许重复，特殊字符的数量必须小于等于有效的特殊字符数：numberOfLowerCaseLetters");
        }
        String result = "";
        // The four classes use disjoint pools, so the duplicate check only matches within a class.
        // Random insertion mixes the classes instead of grouping them.
        for (int i = 0; i < numberOfLowercases; i++) {
            char c = getRandomCharacter(lowercases, rngCSP);
            if (!repeat && result.indexOf(c) != -1) {
                i--;
            } else {
                result = insertAtRandomPosition(result, c, rngCSP);
            }
        }
        for (int i = 0; i < numberOfUppercases; i++) {
            char c = getRandomCharacter(uppercases, rngCSP);
            if (!repeat && result.indexOf(c) != -1) {
                i--;
            } else {
                result = insertAtRandomPosition(result, c, rngCSP);
            }
        }
        for (int i = 0; i < numberOfNumbers; i++) {
            char c = getRandomCharacter(numbers, rngCSP);
            if (!repeat && result.indexOf(c) != -1) {
                i--;
            } else {
                result = insertAtRandomPosition(result, c, rngCSP);
            }
        }
        for (int i = 0; i < numberOfCharacters; i++) {
            char c = getRandomCharacter(characters, rngCSP);
            if (!repeat && result.indexOf(c) != -1) {
                i--;
            } else {
                result = insertAtRandomPosition(result, c, rngCSP);
            }
        }
        return result;
    }
}
