/*
 * Shows up to five profiles in five fixed rows, each with a name text and a status text, backed by
 * a list whose index is the row number. The list is filled through addProfile and setProfile, and
 * onStart repaints every stored row when the view is shown again. A click on a row passes its
 * index, 0 to 4, to MainActivity.onProfileItemSelect. Painting a row whose status is "Edit" also
 * asks MainActivity to display that profile and its name; other rows are only coloured steel blue.
 */
package com.galtalin.reflowoven;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileListFragment extends Fragment {

    private View view;

    /**
     * The list index equals the row number, from 0 to 4.
     */
    private final ArrayList<Profile> profileArrayList = new ArrayList<>(5);

    private LinearLayout ll0, ll1, ll2, ll3, ll4;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ll0 = view.findViewById(R.id.profile_row0);
        ll1 = view.findViewById(R.id.profile_row1);
        ll2 = view.findViewById(R.id.profile_row2);
        ll3 = view.findViewById(R.id.profile_row3);
        ll4 = view.findViewById(R.id.profile_row4);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Click listeners are attached here, after onViewCreated has found the rows, so all five
        // row fields are set by the time this runs.
        ll0.setOnClickListener(llClick);
        ll1.setOnClickListener(llClick);
        ll2.setOnClickListener(llClick);
        ll3.setOnClickListener(llClick);
        ll4.setOnClickListener(llClick);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the text each time view is brought to screen
        if(profileArrayList.size() > 0)
            setAllViewText();
    }

    /**
     * Add profile to array
     */
    public void addProfile(byte position, Profile profile, boolean setNewText) {
        // An existing slot is replaced; otherwise the profile is inserted at position. ArrayList
        // only allows that insert when position equals the current size, so new profiles must
        // arrive in order 0, 1, 2 and so on, or an IndexOutOfBoundsException is thrown.
        if(profileArrayList.size() > position)
            profileArrayList.set(position, profile);
        else
            profileArrayList.add(position, profile);

        // setViewText reads from view, so setNewText should be true only after onCreateView has
        // run.
        if(setNewText)
            setViewText(position, profile);
    }

    /**
     * Return profile
     */
    public Profile getProfile(byte position) {return (profileArrayList.size() > position)?profileArrayList.get(position):null;}

    /**
     * Return Array Size
     */
    public int getSize() {return profileArrayList.size();}

    /**
     * Set profile
     */
    public void setProfile(byte position, Profile profile, boolean setNewText) {
        // Replaces only an existing slot; a position at or past the list size throws
        // IndexOutOfBoundsException.
        profileArrayList.set(position, profile);

        if(setNewText)
            setViewText(position, profile);
    }

    private final View.OnClickListener llClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row view ids map to list indexes 0 to 4, and any other view id is ignored.
            switch (v.getId()) {
                case R.id.profile_row0:
                    ((MainActivity)getActivity()).onProfileItemSelect((byte)0);
                    break;

                case R.id.profile_row1:
                    ((MainActivity)getActivity()).onProfileItemSelect((byte)1);
                    break;

                case R.id.profile_row2:
                    ((MainActivity)getActivity()).onProfileItemSelect((byte)2);
                    break;

                case R.id.profile_row3:
                    ((MainActivity)getActivity()).onProfileItemSelect((byte)3);
                    break;

                case R.id.profile_row4:
                    ((MainActivity)getActivity()).onProfileItemSelect((byte)4);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Set each saved profile name
     */
    private void setAllViewText() {
        // Rows are repainted in order, so every stored row with status "Edit" triggers its display
        // calls to MainActivity again.
        for(int i = 0; i < profileArrayList.size(); i++)
            setViewText((byte)i, profileArrayList.get(i));
    }

    /**
     * Set name to each view
     */
    private void setViewText(byte profilePosition, Profile profile) {

        // The row 0 views are the starting choice, and cases 1 to 4 look up their own name and
        // status pair.
        TextView tv = view.findViewById(R.id.profile_name0);
        TextView tvs = view.findViewById(R.id.profile_status0);

        switch (profilePosition) {
            case 0:
                tv.setText(profile.getProfileName());
                tvs.setText(profile.getProfileListAction());
                break;

            case 1:
                tv = view.findViewById(R.id.profile_name1);
                tv.setText(profile.getProfileName());
                tvs = view.findViewById(R.id.profile_status1);
                tvs.setText(profile.getProfileListAction());
                break;

            case 2:
                tv = view.findViewById(R.id.profile_name2);
                tv.setText(profile.getProfileName());
                tvs = view.findViewById(R.id.profile_status2);
                tvs.setText(profile.getProfileListAction());
                break;

            case 3:
                tv = view.findViewById(R.id.profile_name3);
                tv.setText(profile.getProfileName());
                tvs = view.findViewById(R.id.profile_status3);
                tvs.setText(profile.getProfileListAction());
                break;

            case 4:
                tv = view.findViewById(R.id.profile_name4);
                tv.setText(profile.getProfileName());
                tvs = view.findViewById(R.id.profile_status4);
                tvs.setText(profile.getProfileListAction());
                break;

            default:
                break;
        }

        // If the action is Edit set text to gray and show the profile, else set text to blue
        if(profile.getProfileListAction().equals("Edit")) {
            tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray1));
            tvs.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray1));
            ((MainActivity)getActivity()).displayProfile(profilePosition, null);
            ((MainActivity)getActivity()).displayProfileName(profile.getRowData());
        }
        else {
            tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.steel_blue));
            tvs.setTextColor(ContextCompat.getColor(getActivity(), R.color.steel_blue));
        }
    }
}
