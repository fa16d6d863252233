/*
 * Builds the feed list from three separately set lists, shown in a fixed order: adventure
 * invitations, then notifications, then stories. A list position is mapped to an index by
 * subtracting the sizes of the lists before it. Invitation and notification rows are inflated anew
 * each time and remove their own entry from the backing list when acted on. Story rows are
 * recycled through a ViewHolder kept in the view tag and rebuilt from the story on each bind. User
 * actions are logged as analytics events on the BaseActivity context and handed to the
 * FeedFragment, which does the actual work.
 */
package com.garneren.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garneren.android.BaseActivity;
import com.garneren.android.R;
import com.garneren.fragment.FeedFragment;
import com.garneren.model.Adventure;
import com.garneren.model.AdventureInvitation;
import com.garneren.model.Comment;
import com.garneren.model.Notification;
import com.garneren.model.Participant;
import com.garneren.model.Story;
import com.garneren.util.BaseTarget;
import com.garneren.util.Prefs;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends BaseAdapter {

	/**
	 * Must match the number of distinct values getItemViewType can return, so the list only hands
	 * a recycled view to a row of the same type.
	 */
	private static final int NUM_VIEW_TYPES = 3;
	private static final int ADVENTURE_INVITATION_TYPE = 0;
	private static final int NOTIFICATION_VIEW_TYPE = 1;
	private static final int STORY_VIEW_TYPE = 2;
	
	private Context mCtx;
	private LayoutInflater mInflater;
	private ArrayList<AdventureInvitation> mInvitations;
	private List<Story> mStories;
	private ArrayList<Notification> mNotifications;
	
	private FeedFragment mFeedFragment;
	
	/**
	 * Top margin for the arrow drawn after the leader's avatar, computed once in the constructor.
	 */
	private int mArrowTopMargin;
	
	public FeedAdapter(Context ctx, FeedFragment feedFragment) {
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
		mInvitations = new ArrayList<AdventureInvitation>();
		mStories = new ArrayList<Story>();
		mNotifications = new ArrayList<Notification>();
		mFeedFragment = feedFragment;
		
		// Half the avatar length puts the arrow's top edge at the avatar's mid-height; for
		// example, a 48 px avatar gives a 24 px margin.
		mArrowTopMargin = mCtx.getResources().getDimensionPixelOffset(R.dimen.participant_avatar_length)/2;
	}
	
	/**
	 * The setters store lists by reference and do not notify, so callers must call
	 * notifyDataSetChanged themselves.
	 */
	public void setAdventureInvitations(ArrayList<AdventureInvitation> invitations) {
		mInvitations = invitations;
	}
	
	public void setStories(List<Story> stories) {
		mStories = stories;
	}
	
	/**
	 * Finds the first story with the same id and swaps in the new object. If none matches, nothing
	 * changes, and the list is not refreshed here.
	 */
	public void replaceStory(Story story) {
		for(int i = 0; i < mStories.size(); i++) {
			if(mStories.get(i).getId().equals(story.getId())) {
				mStories.set(i, story);
				break;
			}
		}
	}
	
	public void setNotifications(ArrayList<Notification> notifications) {
		mNotifications = notifications;
	}
	
	public int getCount() {
		// The total rows span all three lists. For example, 2 invitations, 1 notification and 3
		// stories give 6 rows.
		return mInvitations.size() + mNotifications.size() + mStories.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public int getViewTypeCount() {
		return NUM_VIEW_TYPES;
	}
	
	public int getItemViewType(int position) {
		// Uses the same order as getView. With 2 invitations and 1 notification, positions 0 and 1
		// are invitations, position 2 is a notification (2 - 2 = 0 < 1), and positions 3 onward
		// are stories.
		return (position < mInvitations.size()) ? ADVENTURE_INVITATION_TYPE :
			(position - mInvitations.size()) < mNotifications.size() ? NOTIFICATION_VIEW_TYPE :
				STORY_VIEW_TYPE;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Each branch gets an index local to its own list. In the 2/1/3 example, position 4
		// becomes story 4 - 2 - 1 = 1. Only stories receive convertView for reuse.
		return (position < mInvitations.size()) ? getInvitationView(position) : 
			(position - mInvitations.size()) < mNotifications.size() ? getNotificationView(position - mInvitations.size()) : 
				getStoryView(position - mInvitations.size() - mNotifications.size(), convertView, parent);
	}
	
	private View getInvitationView(int position) {
		final int pos = position;
		// pos is captured at bind time; the buttons below remove by this index.
		final AdventureInvitation invitation = mInvitations.get(position);
		final Participant participant = invitation.getSourceParticipant();
		final Adventure adventure = invitation.getAdventure();
		
		// Inflated with no parent and never reused, so each bind builds a new row with its own
		// listeners.
		View view = mInflater.inflate(R.layout.row_notification_invitation, null);
		final TextView txtInfo = (TextView) view.findViewById(R.id.txt_info);
		final ImageView imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
		final View txtOk = view.findViewById(R.id.txt_ok);
		final View txtIgnore = view.findViewById(R.id.txt_ignore);
		
		txtOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((BaseActivity) mCtx).sendEvent("ui", "Accept Adventure Invitation");
				mFeedFragment.acceptInvitation(invitation);
				// Removing the entry shifts later positions down. notifyDataSetChanged then
				// rebuilds the rows, and each new listener captures the updated index.
				mInvitations.remove(pos);
				// Shrinks the list's capacity to its new size; the list contents are unaffected.
				mInvitations.trimToSize();
				notifyDataSetChanged();
			}
		});
		
		txtIgnore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((BaseActivity) mCtx).sendEvent("ui", "Ignore Adventure Invitation");
				mFeedFragment.ignoreInvitation(invitation);
				mInvitations.remove(pos);
				mInvitations.trimToSize();
				notifyDataSetChanged();
			}
		});
		
		// set data
		Spanned text = Html.fromHtml("<b>" + participant.getFirstName() + "</b> has invited you to <b>" + adventure.getName() + "</b>.");
		// The text comes from Html.fromHtml so the <b> tags around the name and adventure render
		// as bold.
		txtInfo.setText(text);
		BaseTarget t = new BaseTarget(imgAvatar);
		// Picasso holds targets weakly, so the BaseTarget is kept in the view's tag to stop it
		// being collected before the avatar loads.
		txtInfo.setTag(t);
		Picasso.with(mCtx)
        .load(participant.getAvatarUrl())
        .resizeDimen(R.dimen.notification_avatar_length, R.dimen.notification_avatar_length)
        .centerCrop()
        .into(t);
		
		return view;
	}
	
	private View getNotificationView(int position) {
		final Notification notification = mNotifications.get(position);
		
		// Type id 1 gets the two-button friend-joined row; every other type gets the single-button
		// info row.
		return (notification.getTypeId() == 1) ? 
				getFriendJoinedNotification(position, notification) : getInfoNotification(position, notification);
	}
	
	/**
	 * Reuses the invitation layout. Accept opens adding this friend to adventures, and ignore
	 * dismisses the notification. Both remove the entry from mNotifications by its bind-time
	 * index.
	 */
	private View getFriendJoinedNotification(int position, Notification n) {
		final int pos = position;
		final Notification notification = n;
		final Participant participant = n.getSourceParticipant();
		
		View view = mInflater.inflate(R.layout.row_notification_invitation, null);
		final TextView txtInfo = (TextView) view.findViewById(R.id.txt_info);
		final ImageView imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
		final View txtOk = view.findViewById(R.id.txt_ok);
		final View txtIgnore = view.findViewById(R.id.txt_ignore);
		
		txtOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((BaseActivity) mCtx).sendEvent("ui", "Friend Joined Go To Add To Adventures");
				// The notification id is passed along with the participant id so the fragment can
				// link the action to this notification.
				mFeedFragment.addFriendToAdventures(participant.getId(), notification.getId());
				mNotifications.remove(pos);
				mNotifications.trimToSize();
				notifyDataSetChanged();
			}
		});
		
		txtIgnore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((BaseActivity) mCtx).sendEvent("ui", "Ignore Friend Joined");
				mFeedFragment.dismissNotification(notification);
				mNotifications.remove(pos);
				mNotifications.trimToSize();
				notifyDataSetChanged();
			}
		});
		
		// set data
		Spanned text = Html.fromHtml("<b>" + participant.getFirstName() + "</b> has joined <b>Insync</b>! Help them find adventures.");
		txtInfo.setText(text);
		BaseTarget t = new BaseTarget(imgAvatar);
		txtInfo.setTag(t);
		Picasso.with(mCtx)
        .load(participant.getAvatarUrl())
        .resizeDimen(R.dimen.notification_avatar_length, R.dimen.notification_avatar_length)
        .centerCrop()
        .into(t);
		
		return view;
	}

	/**
	 * Shows a one-button row saying the participant joined the notification's adventure; its
	 * button dismisses the notification and drops it from the list.
	 */
	private View getInfoNotification(int position, Notification n) {
		final int pos = position;
		final Notification notification = n;
		final Participant participant = n.getSourceParticipant();
		final Adventure adventure = n.getAdventure();
		
		View view = mInflater.inflate(R.layout.row_notification_dismiss, null);
		TextView txtInfo = (TextView) view.findViewById(R.id.txt_info);
		ImageView imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
		View txtSingleOk = view.findViewById(R.id.txt_single_ok);
		txtSingleOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((BaseActivity) mCtx).sendEvent("ui", "Hide Adventure Invitation Accepted Notification");
				mFeedFragment.dismissNotification(notification);
				mNotifications.remove(pos);
				mNotifications.trimToSize();
				notifyDataSetChanged();
			}
		});
		
		// set data
		Spanned text = Html.fromHtml("<b>" + participant.getFirstName() + "</b> has joined <b>" + adventure.getName() +"</b>.");
		txtInfo.setText(text);
		BaseTarget t = new BaseTarget(imgAvatar);
		txtInfo.setTag(t);
		Picasso.with(mCtx)
        .load(participant.getAvatarUrl())
        .resizeDimen(R.dimen.notification_avatar_length, R.dimen.notification_avatar_length)
        .centerCrop()
        .into(t);
		
		return view;
	}
	
	private View getStoryView(int position, View convertView, ViewGroup parent) {
		// A missing tag means the view has no ViewHolder, so a new row is inflated and its views
		// are looked up once and cached.
		if(convertView == null || convertView.getTag() == null) {
			ViewHolder holder = new ViewHolder();
			// Inflating against parent with attachToRoot false keeps the parent's layout params
			// without adding the row to the list directly.
			convertView = mInflater.inflate(R.layout.row_story, parent, false);
			holder.storyText = (TextView) convertView.findViewById(R.id.txt_story_title);
			holder.posNegButton = (TextView) convertView.findViewById(R.id.img_pos_neg_btn);
			holder.participantsContainer = (LinearLayout) convertView.findViewById(R.id.linear_participants);
			holder.commentsContainer = (LinearLayout) convertView.findViewById(R.id.linear_messages);
			holder.leaderMsg = (TextView) convertView.findViewById(R.id.txt_msg);
			holder.numProps = (TextView) convertView.findViewById(R.id.txt_num_props);
			
			// my comment
			holder.myCommentRight = convertView.findViewById(R.id.relative_my_comment_right);
			holder.myAvatarRight = (ImageView) convertView.findViewById(R.id.img_my_msg_avatar_right);
			holder.addCommentButtonRight = (TextView) convertView.findViewById(R.id.txt_my_msg_right);
			holder.myNameRight = (TextView) convertView.findViewById(R.id.txt_my_name_right);
			holder.myCommentLeft = convertView.findViewById(R.id.relative_my_comment_left);
			holder.myAvatarLeft = (ImageView) convertView.findViewById(R.id.img_my_msg_avatar_left);
			holder.addCommentButtonLeft = (TextView) convertView.findViewById(R.id.txt_my_msg_left);
			holder.myNameLeft = (TextView) convertView.findViewById(R.id.txt_my_name_left);
			
			convertView.setTag(holder);
		}
		
		final Story story = mStories.get(position);
		// From here on, everything is rebound from the story, because a recycled holder still
		// shows the previous story's data and listeners.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// Concatenating with "" turns the count into text, since setText with a bare int would be
		// read as a string resource id.
		holder.numProps.setText(story.getSupportPropIds().size() + "");
		holder.storyText.setText(story.getTitle());
		
		// A non-null prop id means the current user has already given a prop to this story.
		final String propId = story.getGivenPropId(Prefs.with(mCtx).getUserId());
		if(propId != null) {
			// A given prop dims the button to 0.7 and makes a tap remove that prop; otherwise the
			// button is fully opaque and a tap gives one.
			ViewHelper.setAlpha(holder.posNegButton, 0.7f);
			holder.posNegButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((BaseActivity) mCtx).sendEvent("ui", "Remove Prop");
					mFeedFragment.removeProps(propId, story);
				}
			});
			
		} else {
			ViewHelper.setAlpha(holder.posNegButton, 1f);
			holder.posNegButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((BaseActivity) mCtx).sendEvent("ui", "Add Prop");
					mFeedFragment.giveProps(story);
				}
			});
		}
		// The participants, the comments and the reply box are filled in that order, each clearing
		// or toggling its own part of the recycled row.
		setParticipants(story, story.getParticipantsList(), holder);
		setComments(story, holder);
		setReply(story, holder);
		
		return convertView;
	}
	
	/**
	 * Shows the first comment box and hides the second, then fills the shown box with the current
	 * user's avatar and name from Prefs. It wires the button to start a reply on this story.
	 */
	private void setReplyLayout(final Story story, View myCommentRemove, View myCommentAdd, 
			 ImageView myAvatar, TextView myName, TextView addCommentButton) {
		myCommentRemove.setVisibility(View.VISIBLE);
		myCommentAdd.setVisibility(View.GONE);
		
		// comment
		BaseTarget t = new BaseTarget(myAvatar);
		// The tag keeps the Picasso target alive for the whole load, as with the other avatar
		// loads.
		myCommentRemove.setTag(t);
		Picasso.with(mCtx)
        .load(Prefs.with(mCtx).getAvatarUrl())
        .resizeDimen(R.dimen.msg_avatar_length, R.dimen.msg_avatar_length)
        .centerCrop()
        .into(t);
		myName.setText(Prefs.with(mCtx).getFirstName());
		addCommentButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((BaseActivity) mCtx).sendEvent("ui", "Start Adding Comment");
				mFeedFragment.onReplyStory(story.getId());
			}
		});
		
		// Picks the prompt text: with no comments, the leader sees a prompt to comment on their
		// own story and others see a prompt naming the leader; once comments exist, everyone sees
		// one shared prompt.
		if(story.getCommentsList().size() == 0) {
        	if(story.getLeader().getId().equals(Prefs.with(mCtx).getUserId())) {
        			addCommentButton.setText("Comment on your story...");
            } else {
        		addCommentButton.setText("Reply to " + story.getLeader().getFirstName() + "'s story...");
        	}
        } else {
        	addCommentButton.setText("Join the conversation!");
        }
	}
	
	private void setReply(final Story story, ViewHolder holder) {
		// When the current user leads the story, the left box is shown and the right hidden;
		// otherwise the right is shown. Only one of the two boxes is ever visible after a bind.
		if(story.getLeader().getId().equals(Prefs.with(mCtx).getUserId())) {
			 setReplyLayout(story, holder.myCommentLeft, holder.myCommentRight, 
					 holder.myAvatarLeft, holder.myNameLeft, holder.addCommentButtonLeft);
		} else {
			setReplyLayout(story, holder.myCommentRight, holder.myCommentLeft, 
					holder.myAvatarRight, holder.myNameRight, holder.addCommentButtonRight);
		}
        
	}
	
	/**
	 * Appends the leader's avatar and first name, then an arrow image with the precomputed top
	 * margin. The lastName parameter is not used.
	 */
	private void addMyParticipantLayout(String url, String firstName, String lastName, LinearLayout linearLayout) {
		final View layout = mInflater.inflate(R.layout.item_participant_post, linearLayout, false);
		
		TextView txtName = (TextView) layout.findViewById(R.id.txt_name);
    	ImageView imgAvatar = (ImageView) layout.findViewById(R.id.img_avatar);
    	txtName.setText(firstName);
    	
    	BaseTarget t = new BaseTarget(imgAvatar);
		layout.setTag(t);
		
		Picasso.with(mCtx)
        .load(url)
        .resizeDimen(R.dimen.participant_avatar_length, R.dimen.participant_avatar_length)
        .centerCrop()
        .into(t);
    	
		linearLayout.addView(layout);
		
		ImageView imgArrow = new ImageView(mCtx);
		imgArrow.setImageResource(R.drawable.arrow);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = mArrowTopMargin;
		linearLayout.addView(imgArrow, params);
	}
	
	private void setParticipants(Story story, List<Participant> participants, ViewHolder holder) {
		// Clearing is needed because the container is reused across binds and would otherwise keep
		// earlier stories' participants.
		holder.participantsContainer.removeAllViews();
        
        // The leader and arrow always come first, followed by the other participants in list
        // order.
        addMyParticipantLayout(story.getLeader().getAvatarUrl(), story.getLeader().getFirstName(), 
        		story.getLeader().getLastName(), holder.participantsContainer);
        
        for(int i = 0; i < participants.size(); i++) {
        	Participant p = participants.get(i);
        	// Status 1 participants are skipped. Status 0 participants are shown only to the
        	// story's leader, with the avatar at half opacity and the invited label visible. Any
        	// other status gets a normal row.
        	if(p.getStatus() != 1) {
	        	View v = null;
	        	if(p.getStatus() == 0) {
	        		// if leader viewing participant post and participant not added yet
	        		if(story.getLeader().getId().equals(Prefs.with(mCtx).getUserId())) {
		        		v = mInflater.inflate(R.layout.item_participant_post, holder.participantsContainer, false);
		        		TextView txtInvited = (TextView) v.findViewById(R.id.txt_invited);
		        		ImageView imgAvatar = (ImageView) v.findViewById(R.id.img_avatar);
		        		ViewHelper.setAlpha(imgAvatar, 0.5f);
		        		txtInvited.setVisibility(View.VISIBLE);
	        		} else {
	        			// Non-leaders never see status 0 participants, so nothing is inflated for
	        			// them.
	        			continue;
	        		}
	        	} else {
	        		v = mInflater.inflate(R.layout.item_participant_post, holder.participantsContainer, false);
	        	}
	        	
	        	TextView txtName = (TextView) v.findViewById(R.id.txt_name);
	        	ImageView imgAvatar = (ImageView) v.findViewById(R.id.img_avatar);
	        	txtName.setText(p.getFirstName());
	        	
	        	BaseTarget t = new BaseTarget(imgAvatar);
				v.setTag(t);
				
				Picasso.with(mCtx)
                .load(p.getAvatarUrl())
                .resizeDimen(R.dimen.participant_avatar_length, R.dimen.participant_avatar_length)
                .centerCrop()
                .into(t);
	        	
	        	holder.participantsContainer.addView(v);
        	} 
        }
	}
	
	private void setComments(Story story, ViewHolder holder) {
		// leader message
		holder.leaderMsg.setText(story.getText());
		// The comment rows are cleared for the same reason as the participants container: the
		// holder is reused across stories.
		holder.commentsContainer.removeAllViews();
		
		for(int i = 0; i < story.getCommentsList().size(); i++) {
			Comment comment = story.getCommentsList().get(i);
			
			View v;
			// A comment whose id equals the leader's id uses the left message layout; every other
			// comment uses the right one.
			if(story.getLeader().getId().equals(comment.getId())) {
				v = mInflater.inflate(R.layout.item_msg_participant_left, holder.commentsContainer, false);
			} else {
				v = mInflater.inflate(R.layout.item_msg_participant_right, holder.commentsContainer, false);
			}
			
			TextView txtName = (TextView) v.findViewById(R.id.txt_name);
			ImageView imgAvatar = (ImageView) v.findViewById(R.id.img_msg_avatar);
			TextView txtMsg = (TextView) v.findViewById(R.id.txt_msg);
			txtName.setText(comment.getFirstName());
			txtMsg.setText(comment.getText());
			
			BaseTarget t = new BaseTarget(imgAvatar);
			v.setTag(t);
			
			Picasso.with(mCtx)
            .load(comment.getAvatarUrl())
            .resizeDimen(R.dimen.msg_avatar_length, R.dimen.msg_avatar_length)
            .centerCrop()
            .into(t);
			
	        holder.commentsContainer.addView(v);
		}
		
		// Asks for a new layout pass after the container's children were replaced.
		holder.commentsContainer.requestLayout();
	}
	
	/**
	 * Caches the story row's child views in the row's tag so recycled rows skip findViewById. The
	 * left and right sets back the two reply boxes toggled by setReply.
	 */
	class ViewHolder {
		TextView storyText;
		TextView posNegButton;
		LinearLayout participantsContainer;
		LinearLayout commentsContainer;
		TextView leaderMsg;
		TextView numProps;
		
		// my comment
		View myCommentRight;
		ImageView myAvatarRight;
		ImageView myAvatarLeft;
		TextView addCommentButtonRight;
		TextView addCommentButtonLeft;
		TextView myNameRight;
		TextView myNameLeft;
		View myCommentLeft;
	}
}
