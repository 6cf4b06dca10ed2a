package com.evdarix.mlks.module.login;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.login.items.LoginAdapter;
import com.evdarix.mlks.module.login.items.LoginLinkItem;
import com.evdarix.mlks.module.login.items.LoginMailItem;
import com.evdarix.mlks.module.login.items.LoginSectionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/**
 * The login list as LoginFragment.showLogin builds it for the V4 mail method: credential fields,
 * reset-password link, then the support section (LoginFragment itself waits on the app shell).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAdapterTest {

    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void listsEachItemInItsLayoutAndCallsBack() {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        List<LoginAdapter.ItemData> items = Arrays.asList(
            new LoginMailItem.Data(true, true, true, true,
                (id, password) -> { calls.add("login " + id + "/" + password); return Unit.INSTANCE; },
                id -> { calls.add("reset " + id); return Unit.INSTANCE; }),
            new LoginSectionItem.Data(activity.getString(R.string.ks_login_support_section)),
            new LoginLinkItem.Data(null, activity.getString(R.string.ks_login_support_mail_button),
                () -> { calls.add("mail"); return Unit.INSTANCE; }));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new LoginAdapter(items));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        assertEquals(3, list.getChildCount());
        View mail = list.getChildAt(0);
        assertEquals(View.VISIBLE, mail.findViewById(R.id.account_login_password_input_layout).getVisibility());
        ((EditText) mail.findViewById(R.id.login_mail_email_edit_text)).setText("reader@example.org");
        ((EditText) mail.findViewById(R.id.login_mail_password_edit_text)).setText("secret");
        mail.findViewById(R.id.login_mail_submit_button).performClick();
        mail.findViewById(R.id.login_mail_reset_password_button).performClick();

        assertEquals(activity.getString(R.string.ks_login_support_section),
            ((TextView) list.getChildAt(1).findViewById(R.id.login_section_title)).getText().toString());
        View link = list.getChildAt(2);
        assertEquals(View.GONE, link.findViewById(R.id.login_link_description).getVisibility());
        link.findViewById(R.id.login_link_button).performClick();

        assertEquals(Arrays.asList("login reader@example.org/secret", "reset reader@example.org", "mail"), calls);
    }
}
