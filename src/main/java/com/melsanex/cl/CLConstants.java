/*
 * Groups the tracking vocabulary into five enums that all implement CLEnum, so a caller can pass a
 * view, control, event, service or sync schedule wherever one text value is wanted, and read that
 * value through code(). ProfileViewActivity, for example, reports DirectoryProfileLookupView when
 * it appears, and AddButton or RemoveButton when its favorite button is tapped. Because code()
 * returns the declared identifier, the spelling and case of each constant is the text that is
 * sent, while the order of the constants does not affect it.
 */
package com.melsanex.cl;

/**
 * Names of the views, controls, events, services and sync schedules that CLTrackManager sends. The
 * code of each constant is its name, which is the text the tracking events carry.
 */
public class CLConstants {

	/**
	 * Declaring name() here costs the enums nothing, because the final Enum.name() already
	 * satisfies it; that is why each enum below implements CLEnum with an empty body.
	 */
	public interface CLEnum {
		String name();

		/**
		 * Returns the identifier exactly as declared, so renaming a constant, even only its case,
		 * changes the text that is sent; an enum could override this to send a different code, but
		 * none here does.
		 */
		default String code() {
			return name();
		}
	}

	/**
	 * Event names, written in lower camel case unlike the other enums; for example
	 * CLEvent.viewAppeared.code() yields "viewAppeared".
	 */
	public enum CLEvent implements CLEnum {
		appLaunch, appSession, contentSync, longPollingError, passcodeChanged, search, selected,
		viewAppeared, viewDisappeared;
	}

	/**
	 * Screen names; a screen returns its own from getViewName(), as ProfileViewActivity does with
	 * DirectoryProfileLookupView, and that value is passed with its tracking calls.
	 */
	public enum CLView implements CLEnum {
		DirectoryBasicInfoView, DirectoryClinicalInterestsView, DirectoryCreateProfileView,
		DirectoryFavoriteContactsView, DirectoryFilterResultsView, DirectoryHospitalAffiliationView,
		DirectoryInsuranceView, DirectoryLanguagesView, DirectoryLocationsView, DirectoryMapView,
		DirectoryMatchedProfileView, DirectoryNetworksView, DirectoryPracticeInfoView,
		DirectoryProfessionalOrganizationView, DirectoryProfileLookupView, DirectoryProfileView,
		DirectoryRecentSearchesView, DirectoryResidencyView, DirectoryResultsIssueView,
		DirectorySearchResultsView, DirectorySearchView, DirectorySpecialityView,
		DirectoryStateListView, DirectoryUnmatchedProfileView, RegMDVerificationView,
		RegVerificationErrorView, STMAccessContactsAlertView, STMAddColleaguesToConversationView,
		STMAddColleaguesViaContactListView, STMAddParticipantAlertView, STMAgreementView,
		STMBGSyncErrorView, STMBlockedAlertView, STMCancelCreateAccountView, STMChangeEmailPopupView,
		STMChangeStatusView, STMColleagueBlockStatusPopupView, STMColleagueInfoView,
		STMColleaguesMenuView, STMColleaguesSearchResultView, STMConfirmAccountInfoView,
		STMConversationView, STMConversationsMenuView, STMConversationsSettingsView, STMCoreAlertView,
		STMCreateAccountPart1View, STMCreateAccountPart2View, STMDBErrorView,
		STMDirectorySearchResultsNullView, STMDirectorySearchResultsView, STMDirectorySearchView,
		STMEmailConfirmationView, STMEmailSMSView, STMEmailVerificationView, STMEssentialsDownloadView,
		STMExpiredTokenErrorView, STMForceUpgradeView, STMGlobalSettingsCallUsView,
		STMGlobalSettingsEmailView, STMGlobalSettingsView, STMGroupDetailView, STMGroupsListView,
		STMIntroPageView, STMLexisNexisAccountInfoView, STMLexisNexisErrorView,
		STMLexisNexisQuestionView, STMLoginView, STMMDVerificationView, STMMainMenuView,
		STMManualColleagueAddView, STMNPIConfirmationView, STMNPISelectionView, STMNPIVerifyView,
		STMNewMessageView, STMNewPasswordSuccessView, STMNoProfileSetupView, STMPasscodeEntryView,
		STMPasscodeMenuView, STMPasscodeSetupView, STMPasswordExpirationRemainderPopupView,
		STMPasswordExpiredPopupView, STMPasswordResetConfirmView, STMPasswordResetFailurePopupView,
		STMPasswordResetSuccessView, STMPasswordResetView, STMPasswordSecurityCodeExpiredPopupView,
		STMPasswordSetupView, STMPatientDemographicInformationView, STMPatientInformationView,
		STMPhoneRegistrationView, STMQuickTextToolView, STMSecurityCodeView,
		STMSecurityQuestionsSetupView, STMSecurityQuestionsView, STMSingleConversationRootView,
		STMSingleSignOnErrorView, STMSingleSignOnSubmitView, STMSingleSignOnTransitionErrorView,
		STMSingleSignOnTransitionView, STMSuggestedColleaguesListView,
		STMSuggestedColleaguesManualAddView, STMSyncErrorView, STMUpgradeReminderView;
	}

	/**
	 * Tapped controls, sent together with the screen that holds them, as in
	 * trackSelectedControl(getViewName(), CLControl.AddButton, props).
	 */
	public enum CLControl implements CLEnum {
		AddButton, AddParticipantButton, App, AppStoreButton, BackButton, BlockButton,
		BlockStatusButton, BlockedColleaguesButton, BusinessAssociateAgreement, CancelButton,
		CannotFindButton, ChangeButton, ChangeStatusButton, ChatButton, ClearButton, ClearRecentButton,
		CloseButton, ColleagueButton, ConnectButton, ContinueButton, ConversationButton,
		ConversationSettingsButton, CreateAccount, CurrentLocationButton, DataSource, DeleteButton,
		DemographicInfo, DoneButton, DrawerButton, EditBasicInfoButton, EditButton,
		EditInterestsButton, EditNetworksButton, EditPracticeInfoButton, ExitButton,
		ForgotPasswordButton, GetDirectionsButton, GlobalSettings, Groups, HomeButton, InviteButton,
		LeaveConversationButton, LoginButton, MelsanexSignIn, MessageButton, NextButton, NoButton,
		NotNowButton, NotificationsButton, OkButton, ParticipantButton, PasscodeButton,
		PasscodeTimeButton, PatientInfoLink, PendingColleaguesButton, PhoneLink, PrivacyPolicy,
		ProfileButton, ProfilePhoto, ProviderDirectory, QuickTextButton, RadioButton, RemoveButton,
		ReportIssue, ResendButton, ResetButton, RxButton, RxLink, SaveButton, SearchButton,
		SelectButton, SendButton, SoundVibrateDoneButton, StatusButton, SubmitButton,
		SuggestedColleaguesButton, SyncContacts, TermsOfUse, TopicButton, TryAgainButton,
		UnblockButton, UpdateLaterButton, UpdateNowButton, YesButton;
	}

	/**
	 * A single service name; adding a constant here needs nothing else, since code() comes from
	 * CLEnum.
	 */
	public enum CLService implements CLEnum {
		STMContentService;
	}

	/**
	 * Only Background exists, and its code() is "Background".
	 */
	public enum CLSyncSchedule implements CLEnum {
		Background;
	}
}
