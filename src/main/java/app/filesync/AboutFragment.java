/*
 * Shows the app's About screen by inflating a layout, then filling it with the installed version
 * name, two repository links, a feedback address and the license line. Each link gets an
 * ActionClickListener whose kind picks the action: kind 0 opens the text as a web address, and
 * kind 1 composes an email to it. onCreateView must run first, because onViewCreated looks up its
 * text views in the inflated tree.
 */
package app.filesync;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.frwuc.s3fileuploader.R;

/**
 * 关于页：版本号、代码仓库/邮箱链接、开源协议。
 */
public class AboutFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        // The third argument is false because the fragment framework attaches the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public final void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        TextView tvVersion = view.findViewById(R.id.tv_about_version);
        TextView tvGithub = view.findViewById(R.id.tv_about_github);
        TextView tvGitee = view.findViewById(R.id.tv_about_gitee);
        TextView tvEmail = view.findViewById(R.id.tv_about_email);
        TextView tvLicense = view.findViewById(R.id.tv_about_license);

        // 版本号：从 PackageInfo 读
        String versionName = "1.0";
        // If the package lookup throws, the exception is swallowed and the screen shows the
        // literal fallback "1.0".
        try {
            versionName = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        tvVersion.setText("当前版本：v" + versionName);

        // 链接：点击用系统意图打开浏览器/邮箱
        String github = "https://git-one.example/dev/uploader";
        tvGithub.setText(github);
        // Kind 0 makes a click open the shown address with an ACTION_VIEW intent.
        tvGithub.setOnClickListener(new ActionClickListener(this,0,github));

        String gitee = "https://git-two.example/dev/uploader";
        tvGitee.setText(gitee);
        tvGitee.setOnClickListener(new ActionClickListener(this,0,gitee));

        String email = "feedback@mail.example";
        tvEmail.setText(email);
        // Kind 1 makes a click open a mail composer addressed to this text.
        tvEmail.setOnClickListener(new ActionClickListener(this,1,email));

        tvLicense.setText("开源协议：MIT License");
    }

}
