/*
 * Shows the splash screen through a data binding and lets callers hide its progress indicator.
 * onCreateView inflates the layout, keeps the binding in a field and attaches a new model with an
 * empty status text. hideProgress and onDestroyView both read that field, so both depend on
 * onCreateView having run first.
 */
package com.telvovia.stbemu.gui.splashscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.BaseFragment;
import unnamed.BindingListener;
import unnamed.BindingUtil;
import unnamed.SplashScreenBinding;
import unnamed.SplashScreenModel;

public final class SplashScreenFragment extends BaseFragment {

    public SplashScreenBinding dataBinding;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        SplashScreenBinding binding = (SplashScreenBinding) BindingUtil.inflate(inflater,
                stbemu.iptvamerica.com.R.layout.fragment_splash_screen_default, group, false);
        // Kept in a field because hideProgress and onDestroyView reach the model and the listeners
        // through it.
        this.dataBinding = binding;
        SplashScreenModel model = new SplashScreenModel();
        model.statusText = "";
        // Attach the model to the binding and schedule a rebind
        binding.registerModel(model);
        binding.model = model;
        // The dirty flag is set while holding the binding's lock, before the property-changed
        // notice and the rebind request that follow.
        synchronized (binding) {
            binding.dirtyFlags |= 1L;
        }

        binding.notifyPropertyChanged(5);
        binding.requestRebind();
        return this.dataBinding.root;
    }

    @Override
    public final void onDestroyView() {
        this.called = true;
        // Only non-null entries are unregistered; null slots in the listener array are skipped.
        for (BindingListener listener : this.dataBinding.listeners) {
            if (listener != null) {
                listener.unregister();
            }
        }
    }

    public final void hideProgress() {
        SplashScreenModel model = this.dataBinding.model;
        // Does nothing if no model is attached yet; otherwise it clears showProgress and raises
        // the change notice so the bound view updates.
        if (model != null) {
            model.showProgress = false;
            model.notifyPropertyChanged(13);
        }
    }
}
