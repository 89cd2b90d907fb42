/*
 * Combines input checks for account and password patterns with helpers that write prices into
 * TextViews and pick a book's displayed price. For free prices the helpers show four spaces
 * instead of hiding the view, and they switch strike-through by replacing the TextView's Paint
 * flags. getDisplayPrice applies a book's discount only while the app's lastStartTime lies
 * strictly inside the discount window.
 */
package com.bravano.vvportal.broadcast;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceValidator {

    /**
     * 有效登录名: mobile or email
     *
     * @param account 用户输入登陆名
     * @return 有效性 -- 是mobile或者email
     */
    public static boolean isValidAccount(String account) {
        // Matches exactly 11 digits starting with 1 and then 2 to 9, such as "13812345678"; the
        // pattern is compiled on each call.
        Pattern p = Pattern.compile("^[1][2-9][0-9]{9}$");
        Matcher matcher = p.matcher(account);

        if (matcher.matches()) {
            return true;
        }

        Pattern pEmail = Pattern.compile("^[A-Z0-9a-z\\._%+-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}$");
        Matcher matcherEmail = pEmail.matcher(account);
        return matcherEmail.matches();
    }

    public static String nullToEmpty(String str) {
        // The literal text "null" is treated the same as null or empty.
        if (TextUtils.isEmpty(str) || str.equals("null")) {
            return "";
        }

        return str;
    }

    public static void setPriceBackground(Resources res, TextView tvPrice) {
        tvPrice.setBackground(res.getDrawable(R.drawable.bg_corner_price));
    }

    public static void setFreePayBackground(Resources res, TextView tvPrice) {
        tvPrice.setBackground(res.getDrawable(R.drawable.bg_corner_free_pay));
    }

    /**
     * 非折扣价格
     */
    public static void setPriceText(Resources res, TextView tvPrice, double price) {
        // Only an exact 0 counts as free, and a free price shows four spaces rather than an empty
        // view.
        if (price == 0D) {
            // 免费
            tvPrice.setText("    ");
        } else {
            // 收费
            tvPrice.setText(res.getString(R.string.sts_13006, price));
        }
    }

    public static void setStrikePriceText(Resources res, TextView tvPrice, double price, boolean isPkgDiscount) {
        // 免费
        if (price == 0D) {
            tvPrice.setText("    ");
            tvPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        // 收费
        else {
            PriceValidator.setTextOrEmpty(tvPrice, res.getString(R.string.sts_13006, price));
            // setFlags replaces every Paint flag, leaving only strike-through and anti-aliasing;
            // the free branch above likewise resets to anti-aliasing alone.
            tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
    }

    public static void setDiscountPriceText(Resources res, TextView tvPrice, double discountPrice, double price, boolean isPkgDiscount) {
        // Shows blank when discountPrice is 0 or not greater than price. For example, discount 8
        // with price 10 shows blank, while discount 12 with price 10 shows 12, formatted and
        // struck through.
        if (discountPrice == 0 || discountPrice <= price) {
            // 免费
            tvPrice.setText("    ");
            tvPrice.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        // 收费
        else {
            PriceValidator.setTextOrEmpty(tvPrice, res.getString(R.string.sts_13006, discountPrice));
            tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
    }

    public static void setTextOrEmpty(TextView textView, String str) {
        if (TextUtils.isEmpty(str) || str.equals("null")) {
            str = "";
        }

        textView.setText(str);
    }

    /**
     * 密码是否合法: 6-16个字符
     *
     * @param pwd 密码
     * @return 密码的合法性
     */
    public static boolean isValidPassword(String pwd) {
        // Accepts any 6 to 16 characters, spaces included; '.' does not match line terminators, so
        // a password containing a newline fails.
        Pattern p = Pattern.compile("^.{6,16}$");
        return p.matcher(pwd).matches();
    }

    /**
     * 获取书籍价格 (根据折扣变)
     *
     * @return 价格
     */
    public static double getDisplayPrice(Book book) {
        double displayPrice;

        long start = book.discountStart;
        long end = book.discountEnd;
        double discount = book.discountPrice;

        // A zero start, end or discount disables the discount. With start 100 and end 200, a
        // lastStartTime of 150 uses the discount, while exactly 100 or 200 falls back to
        // currentPrice.
        if (start == 0 || end == 0 || discount == 0) {
            displayPrice = book.currentPrice;

        } else if (MyApplication.instance.lastStartTime > start && MyApplication.instance.lastStartTime < end) {
            displayPrice = discount;

        } else {
            displayPrice = book.currentPrice;
        }

        return displayPrice;
    }
}
