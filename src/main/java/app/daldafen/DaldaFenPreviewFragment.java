/*
 * Fragment page that shows a closing run preview in a WebView, reading the text to show from its
 * arguments under DaldaFenDisplayFragment.displayText, with an empty default. The shared
 * updateRunnable is posted to the WebView in y and removed in x, and u drops the WebView
 * reference.
 */
package app.daldafen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.b0_2;

import com.pepperm.cashbox.demo.R;

import app.services.account.ActionTask;
import app.ui.helpers.AppUtils;

public class DaldaFenPreviewFragment extends b0_2
{
	public final ActionTask updateRunnable = new ActionTask(3, this);

	public String displayText = "";
	public WebView webView;

	@Override
	public final View t(LayoutInflater layoutInflater, ViewGroup viewGroup)
	{
		View view = null;
		this.displayText = G().getString("DaldaFenDisplayFragment.displayText", "");
		try
		{
			view = layoutInflater.inflate(R.layout.fragment_closing_run_step_preview, viewGroup, false);
			this.webView = (WebView) view.findViewById(R.id.webView);
		}
		catch (Exception e)
		{
			// If inflation fails, the exception class and message are shown as a toast and no view
			// is returned.
			AppUtils.showToastShort(this.H(), e.getClass() + " " + e.getMessage());
			view = null;
		}
		return view;
	}

	@Override
	public final void u()
	{
		a0 = true;
		this.webView = null;
	}

	@Override
	public final void x()
	{
		a0 = true;
		if (this.webView != null)
		{
			this.webView.removeCallbacks(this.updateRunnable);
		}
	}

	@Override
	public final void y()
	{
		a0 = true;
		if (this.webView != null)
		{
			this.webView.post(this.updateRunnable);
		}
	}
}
