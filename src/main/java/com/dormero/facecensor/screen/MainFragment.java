/*
 * Shows the start screen and forwards its photo, gallery and video button taps to the host
 * activity through MainListener. A click first disables the photo and gallery buttons for 1050 ms.
 * The upgrade button is hidden when the host reports isUpgraded, and otherwise calls onUpgrade.
 * The host is held only between onAttach and onDetach, and each callback checks it for null.
 */
package com.dormero.facecensor.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dormero.facecensor.R;
import com.dormero.facecensor.imaging.TaskRunner;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MainFragment.MainListener} interface
 * to handle interaction events.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys read in onCreate into firstArg and secondArg.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstArg;
    private String secondArg;

    private MainListener listener;
    private View rootView;

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Only takePhoto and openGallery are disabled; openVideo stays enabled. The posted runnable
     * turns both back on after 1050 ms.
     */
    void disableButtons() {
        final View takePhoto = rootView.findViewById(R.id.takePhoto);
        final View openGallery = rootView.findViewById(R.id.openGallery);
        takePhoto.setEnabled(false);
        openGallery.setEnabled(false);
        TaskRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                takePhoto.setEnabled(true);
                openGallery.setEnabled(true);
            }
        }, 1050);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host context implements MainListener.
        listener = (MainListener) context;
    }

    @Override
    public void onClick(View v) {
        // Every click, including openVideo, disables the two buttons before it is forwarded.
        disableButtons();
        switch (v.getId()) {
            case R.id.openGallery:
                if (listener != null)
                    listener.onOpenGallery();
                break;
            case R.id.takePhoto:
                if (listener != null)
                    listener.onTakePhoto();
                break;
            case R.id.openVideo:
                if (listener != null)
                    listener.onOpenVideo();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        rootView = view;
        view.findViewById(R.id.takePhoto).setOnClickListener(this);
        view.findViewById(R.id.openGallery).setOnClickListener(this);
        view.findViewById(R.id.openVideo).setOnClickListener(this);
        // Without a listener at this point, the upgrade button stays visible but gets no click
        // handler.
        if (listener != null) {
            if (listener.isUpgraded())
                view.findViewById(R.id.upgrade).setVisibility(View.GONE);
            else
                view.findViewById(R.id.upgrade).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null)
                                listener.onUpgrade();
                        }
                });
        }
        return view;
    }

    @Override
    public void onDetach() {
        // After detaching, clicks reach no host because each handler checks for a null listener.
        listener = null;
        super.onDetach();
    }

    /**
     * The host activity implements this; isUpgraded is read once, when the view is created.
     */
    public interface MainListener {
        boolean isUpgraded();
        void onUpgrade();
        void onTakePhoto();
        void onOpenGallery();
        void onOpenVideo();
    }
}
